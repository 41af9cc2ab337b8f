/*
 * Describes the fixed set of video formats by id, from -1 (unknown) through 9. Each format carries
 * a field rate, raster size, nominal rate, scan type and key flag, read from parallel arrays
 * indexed by id. A static map holds one instance per id, built once at class load and handed out
 * by getVideoFormat. Ids 6..9 are key variants of 2..5, and getKeyFormat and getCardOutputFormat
 * convert between the two groups by adding or subtracting 4. The cached instances are shared, so
 * setRate on one affects every holder.
 */
package com.briberia.apps.hmp.data;

import java.util.HashMap;
import java.util.Map;

public class VideoFormat {

    public static final int FORMAT_UNKNOWN = -1;
    public static final int FORMAT_SD_525 = 0;
    public static final int FORMAT_SD_625 = 1;
    public static final int FORMAT_1080_59_94i = 2;
    public static final int FORMAT_1080_50i = 3;
    public static final int FORMAT_720_59_94p = 4;
    public static final int FORMAT_720_50p = 5;
    public static final int FORMAT_Key_1080_59_94i = 6;
    public static final int FORMAT_Key_1080_50i = 7;
    public static final int FORMAT_Key_720_59_94p = 8;
    public static final int FORMAT_Key_720_50p = 9;

    private static final int FORMAT_LAST = 9;

    public static final double SD_RATE = 25.0;
    public static final double BIT_RATE_FAST = 100.0; // Fast bit rate
    public static final double BIT_RATE_SLOW_50 = 60.0; // Slow bit rate 50Hz
    public static final double BIT_RATE_SLOW_60 = 70.0; // Slow bit rate 60Hz
    public static final double FIELD_RATE_50HZ = 50.0; // 50Hz field rate
    public static final double FIELD_RATE_60HZ = 59.94; // 60Hz field rate
    public static final String MBPS = " Mbps";
    private static final String RATE_HELP = " (~300 kB/frame)";

    /**
     * Labels concatenate doubles, so 100.0 renders as "100.0", as in "1080i 50 @ 100.0 Mbps".
     */
    public static final String[] FORMAT_STRINGS_COMBO = {
            "SD 525",                                           // SD_525
            "SD 625",                                           // SD_625
            "1080i 59.94 @ " + BIT_RATE_FAST + MBPS,            // HD_1080_59_94i
            "1080i 50 @ " + BIT_RATE_FAST + MBPS,               // HD_1080_50i
            "720p 59.94 @ " + BIT_RATE_FAST + MBPS,             // HD_720_59_94p
            "720p 50 @ " + BIT_RATE_FAST + MBPS,                // HD_720_50p
            "1080i 59.94 @ " + BIT_RATE_SLOW_60 + MBPS + RATE_HELP,   // Key_1080_59_94i
            "1080i 50 @ " + BIT_RATE_SLOW_50 + MBPS + RATE_HELP,      // Key_1080_50i
            "720p 59.94 " + BIT_RATE_SLOW_60 + MBPS + RATE_HELP,      // Key_720_59_94p
            "720p 50 " + BIT_RATE_SLOW_50 + MBPS + RATE_HELP};        // Key_720_50p

    public static final String[] FORMAT_STRINGS = {
            "SD 525",                      // SD_525
            "SD 625",                      // SD_625
            "1080i 59.94",                 // HD_1080_59_94i
            "1080i 50",                    // HD_1080_50i
            "720p 59.94",                  // HD_720_59_94p
            "720p 50",                     // HD_720_50p
            "1080i 59.94",                 // Key_1080_59_94i
            "1080i 50",                    // Key_1080_50i
            "720p 59.94",                  // Key_720_59_94p
            "720p 50",                     // Key_720_50p
    };

    /**
     * Each table below is parallel to ids 0..9 and must keep that order and length, because the
     * constructor reads every one at index format.
     */
    private static final double[] FORMAT_FIELD_RATES = {
            FIELD_RATE_60HZ,
            FIELD_RATE_50HZ,
            FIELD_RATE_60HZ,
            FIELD_RATE_50HZ,
            FIELD_RATE_60HZ,
            FIELD_RATE_50HZ,
            FIELD_RATE_60HZ,
            FIELD_RATE_50HZ,
            FIELD_RATE_60HZ,
            FIELD_RATE_50HZ
    };

    private static final int[] FORMAT_WIDTHS = {
            720,
            720,
            1920,
            1920,
            1280,
            1280,
            1920,
            1920,
            1280,
            1280
    };

    private static final int[] FORMAT_HEIGHTS = {
            486,
            576,
            1080,
            1080,
            720,
            720,
            1080,
            1080,
            720,
            720
    };

    /**
     * Nominal rates passed to calculateEncoderRate; the HD entries match the figures in the combo
     * labels.
     */
    private static final double[] FORMAT_RATES = {SD_RATE,
            SD_RATE,
            BIT_RATE_FAST,
            BIT_RATE_FAST,
            BIT_RATE_FAST,
            BIT_RATE_FAST,
            BIT_RATE_SLOW_60,
            BIT_RATE_SLOW_50,
            BIT_RATE_SLOW_60,
            BIT_RATE_SLOW_50
    };

    private static final boolean[] FORMAT_INTERLACED = {true,
            true,
            true,
            true,
            false,
            false,
            true,
            true,
            false,
            false
    };

    private static final boolean[] FORMAT_KEY = {false,
            false,
            false,
            false,
            false,
            false,
            true,
            true,
            true,
            true
    };

    private static Map<Integer, VideoFormat> videoMap = new HashMap<Integer, VideoFormat>();

    static {
        for (int i = FORMAT_UNKNOWN; i <= FORMAT_LAST; i++) {
            videoMap.put(i, new VideoFormat(i));
        }
    }

    /**
     * Returns null outside -1..9 rather than the unknown format, so callers such as loadProperties
     * can receive null.
     */
    public static VideoFormat getVideoFormat(int format) {
        if (format < FORMAT_UNKNOWN || format > FORMAT_LAST) {
            return null;
        }
        return videoMap.get(format);
    }


    private String desc;
    private String descCombo;

    private int format;
    private String encoderRate;
    private double rate;
    private boolean interlaced;
    private boolean key;
    private double fieldRate;
    private int width;
    private int height;


    /**
     * Ids outside 0..9 leave every other field at its default: null descriptions and encoder rate,
     * zero rates and sizes, and false flags.
     */
    private VideoFormat(int format) {
        this.format = format;
        if (format < FORMAT_SD_525 || format > FORMAT_Key_720_50p) {
            this.format = FORMAT_UNKNOWN;
        } else {
            desc = FORMAT_STRINGS[format];
            descCombo = FORMAT_STRINGS_COMBO[format];
            rate = FORMAT_RATES[format];
            fieldRate = FORMAT_FIELD_RATES[format];
            width = FORMAT_WIDTHS[format];
            height = FORMAT_HEIGHTS[format];

            key = FORMAT_KEY[format];
            interlaced = FORMAT_INTERLACED[format];
            encoderRate = calculateEncoderRate(rate, fieldRate, height, width);
        }
    }

    /**
     * Frame rate equals the field rate for 720-line formats and half of it otherwise. The result
     * is the rate times 1,048,576, divided by frames and pixels; for example, id 3 gives 100 *
     * 1,048,576 / 25 / 1920 / 1080 ≈ 2.02.
     */
    private static String calculateEncoderRate(double mBytePerSecond, double fieldRate, int height, int width) {
        double frameRate = fieldRate  / ((height == 720) ? 1 : 2);
        return String.valueOf(mBytePerSecond * (1024 * 1024) / frameRate / width / height); // bytes per pixel
    }

    /**
     * Maps ids 2..5 to their key ids 6..9 as a new, uncached instance; every other id returns this
     * instance.
     */
    public VideoFormat getKeyFormat() {
        if ((format > FORMAT_SD_625) && (format < FORMAT_Key_1080_59_94i)) {
            return new VideoFormat(format + 4);
        }
        return this;
    }

    public int getFormat() {
        return format;
    }

    /**
     * Reverses the key mapping: ids 6..9 lose 4, so 8 becomes 4, while ids up to 5 and -1 pass
     * through unchanged.
     */
    public int getCardOutputFormat() {
        if (format > FORMAT_Key_720_50p) return format - FORMAT_Key_720_59_94p;
        if (format > FORMAT_720_50p) return format - FORMAT_720_59_94p;
        return format;
    }

    public double getRate() {
        return rate;
    }

    /**
     * Recomputes encoderRate with the new rate; on a cached instance, this changes it for every
     * essence that shares it.
     */
    public void setRate(double rate) {
        this.rate = rate;
        encoderRate = calculateEncoderRate(this.rate, fieldRate, height, width);
    }

    public boolean isInterlaced() {
        return interlaced;
    }

    public boolean isKey() {
        return key;
    }

    public String getEncoderRate() {
        return encoderRate;
    }

    public double getFieldRate() {
        return fieldRate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isUnknownFormat() {
        return format == FORMAT_UNKNOWN;
    }

    public static VideoFormat getUnknownFormat() {
       return VideoFormat.getVideoFormat(FORMAT_UNKNOWN);
    }

    public String getDesc() {
        return desc;
    }

    public String getDescComboBox() {
        return descCombo;
    }

    /**
     * Null for the unknown format; VideoEssence.getFormatString substitutes "Unknown".
     */
    public String toString() {
        return desc;
    }
}
