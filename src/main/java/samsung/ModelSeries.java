package samsung;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TV's generation, read from its model name: the year letter after the screen size
 * (UE40H6400 is 2014, UE55MU6100 is 2017, UE55CU7100 is 2023), or the suffix of QLED names
 * (QE55Q80R is 2019).
 */
public enum ModelSeries {
    /** 2010-2013 (C, D, E, F): the port-55000 socket. */
    LEGACY_SERIES,
    /** 2014: PIN pairing and the encrypted socket. */
    H_SERIES,
    /** 2015: as H. */
    J_SERIES,
    /** 2016-2018 (K, M, N): the websocket API. */
    WEB_API_SERIES,
    /** 2019 on (R, T, A, B, CU, DU and QLED alike): the websocket API with the newer app ids. */
    NEW_APP_ID_SERIES,
    UNKNOWN;

    private static final Pattern QLED = Pattern.compile("^[A-Z]{2}\\d{2}Q[A-Z]?\\d+([A-Z])");
    private static final Pattern PLAIN = Pattern.compile("^[A-Z]{2}\\d{2}([A-Z])(.)");

    public static ModelSeries fromModelName(String modelName) {
        if (modelName == null) {
            return UNKNOWN;
        }
        String name = modelName.trim().toUpperCase(Locale.ROOT);
        Matcher qled = QLED.matcher(name);
        if (qled.find()) {
            return "RTABCD".contains(qled.group(1)) ? NEW_APP_ID_SERIES : WEB_API_SERIES;
        }
        Matcher plain = PLAIN.matcher(name);
        if (!plain.find()) {
            return UNKNOWN;
        }
        switch (plain.group(1).charAt(0)) {
            case 'C':
            case 'D':
                return plain.group(2).equals("U") ? NEW_APP_ID_SERIES : LEGACY_SERIES;
            case 'E':
            case 'F':
                return LEGACY_SERIES;
            case 'H':
                return H_SERIES;
            case 'J':
                return J_SERIES;
            case 'K':
            case 'M':
            case 'N':
                return WEB_API_SERIES;
            case 'R':
            case 'T':
            case 'A':
            case 'B':
                return NEW_APP_ID_SERIES;
            default:
                return UNKNOWN;
        }
    }

    public static boolean isLegacySeries(ModelSeries series) {
        return series == LEGACY_SERIES;
    }

    public static boolean usesPinPairing(ModelSeries series) {
        return series == H_SERIES || series == J_SERIES;
    }

    public static boolean usesWebApi(ModelSeries series) {
        return series == WEB_API_SERIES || series == NEW_APP_ID_SERIES;
    }

    public static boolean usesNewAppIds(ModelSeries series) {
        return series == NEW_APP_ID_SERIES;
    }
}
