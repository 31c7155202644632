package com.sonyericsson.musicvisualizer;

import android.graphics.Bitmap;

import com.sonyericsson.musicvisualizer.MusicVisualizerDefinition.UXTTAState;

import java.io.UnsupportedEncodingException;

/**
 * Representation of a track's metadata.
 *
 */
public class UXMusicData {

    /**
     * music length
     */
    public long mMusicLength = 0;

    /**
     * track name
     */
    public String mTrackTitle = null;

    /**
     * artist name
     */
    public String mArtistName = null;

    /**
     * album title
     */
    public String mAlbumTitle = null;

    /**
     * TTA data .
     */
    static class UXSmfmfData {

        /**
         * TTA data version
         */
        UXTTAState ttaState = null;

        /**
         * TTA data array
         */
        byte[] smfmfByteArray = null;
    }

    /**
     * album art data array
     */
    public static class UXCoverArtData {
        public byte[] coverArtByteArray = null;
    }

    /**
     * Karaoke data consisting of a time array and a lyric
     * string array
     */
    static class UXLyricData {

        /**
         * Lyric time data array
         */
        long[] lyricTimeArray = null;

        /**
         * Lyric string data array
         */
        String[] lyricStringArray = null;
    }

    /**
     * karaoke data
     */
    public UXLyricData mLyricData = null;

    /**
     * TTA data
     */
    public UXSmfmfData mSMFMFData = null;

    /**
     * album art data
     */
    public UXCoverArtData mCoverArt = null;

    /**
     * cover art bitmap
     */
    public Bitmap mCoverArtBitmap = null;

    /**
     * @param musicLength
     * @param ttaState
     * @param trackTitle
     * @param artistName
     * @param albumTitle
     * @param smfmfByteArray
     * @param coverArtByteArray
     * @param coverArtBitmap
     * @param lyricTimeArray
     * @param lyricStringArray
     * @throws UnsupportedEncodingException
     */
    public UXMusicData(long musicLength, UXTTAState ttaState, String trackTitle,
            String artistName, String albumTitle, byte[] smfmfByteArray,
            byte[] coverArtByteArray, Bitmap coverArtBitmap, long[] lyricTimeArray,
            String[] lyricStringArray) throws UnsupportedEncodingException {
        // The three holders are created here and never replaced, so mCoverArt, mSMFMFData and
        // mLyricData stay non-null for the life of the object.
        mCoverArt = new UXCoverArtData();
        mSMFMFData = new UXSmfmfData();
        mLyricData = new UXLyricData();
        mMusicLength = musicLength;
        // Each text is encoded to UTF-16 and decoded back, giving a new String with the same text.
        // A null title, artist or album throws here.
        mTrackTitle = getStringUTF16(trackTitle);
        mArtistName = getStringUTF16(artistName);
        mAlbumTitle = getStringUTF16(albumTitle);
        mSMFMFData.smfmfByteArray = smfmfByteArray;
        mSMFMFData.ttaState = ttaState;
        mCoverArt.coverArtByteArray = coverArtByteArray;
        mCoverArtBitmap = coverArtBitmap;
        mLyricData.lyricTimeArray = lyricTimeArray;
        mLyricData.lyricStringArray = lyricStringArray;
    }

    /**
     * Reset each music data
     */
    public void resetMusicData() {
        // Recycling frees the bitmap's pixels and it must not be drawn afterwards, so the
        // reference is dropped too.
        if (mCoverArtBitmap != null) {
            mCoverArtBitmap.recycle();
        }
        mCoverArtBitmap = null;
        // Only the holders' contents are cleared. The holder objects and mMusicLength are kept.
        mCoverArt.coverArtByteArray = null;
        mAlbumTitle = null;
        mArtistName = null;
        mTrackTitle = null;
        mLyricData.lyricStringArray = null;
        mLyricData.lyricTimeArray = null;
        mSMFMFData.smfmfByteArray = null;
        mSMFMFData.ttaState = null;
    }

    private String getStringUTF16(String st) throws UnsupportedEncodingException {
        return new String(st.getBytes("UTF_16"), "UTF_16");
    }
}
