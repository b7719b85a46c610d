/*
 * Maps font names as the server sends them to bundled font file names, and defines integer codes
 * for horizontal and vertical text alignment, where center is -1 on both axes. SERVER_FONT_LIST
 * and FONT_LIST are parallel arrays. getFontName finds the server name's index in the first array
 * and returns the entry at that index in the second. Both arrays must therefore keep the same
 * order and length when a font is added or removed.
 */
package com.callerix.magg.object;

import java.util.Arrays;

public class Font {
    public static final int TEXT_HOR_ALIGN_LEFT = 0;
    public static final int TEXT_HOR_ALIGN_RIGHT = 1;
    public static final int TEXT_HOR_ALIGN_CENTER = -1;

    public static final int TEXT_VER_ALIGN_TOP = 0;
    public static final int TEXT_VER_ALIGN_BOTTOM = 1;
    public static final int TEXT_VER_ALIGN_CENTER = -1;

    public static final String SERVER_NOTO_SANS_KR_REGULAR= "NotoSansKR-Regular", //고딕1
            SERVER_NOTO_SERIF_KR_REGULAR= "NotoSerifKR-Regular", //명조1
            SERVER_GMARKET_SANS_BOLD= "GmarketSansBold", //고딕2
            SERVER_NOTO_SERIF_KR_BLACK= "NotoSerifKR-Black", //명조2
            SERVER_KCC_EUNYOUNG= "KCC-eunyoung-Regular", //손글씨1
            SERVER_MAPO_DACAPO = "MapoDacapo", //손글씨2
            SERVER_GHANACHOCOLATE = "ghanachoco",   //손글씨3
            SERVER_DUNG_GEUN_MO = "DungGeunMo", //픽셀
            SERVER_GMARKET_SANS_MEDIUM= "GmarketSansMedium",
            SERVER_ROBOTO_BLACK_ITALIC = "Roboto-BlackItalic",
            SERVER_NUNITO_SANS_REGULAR = "NunitoSans-Regular";

    public static final String[] SERVER_FONT_LIST = {SERVER_NOTO_SANS_KR_REGULAR, SERVER_NOTO_SERIF_KR_REGULAR,
            SERVER_GMARKET_SANS_BOLD, SERVER_NOTO_SERIF_KR_BLACK,
            SERVER_KCC_EUNYOUNG, SERVER_MAPO_DACAPO, SERVER_GHANACHOCOLATE,
            SERVER_DUNG_GEUN_MO, SERVER_GMARKET_SANS_MEDIUM, SERVER_ROBOTO_BLACK_ITALIC,
            SERVER_NUNITO_SANS_REGULAR
    };

    public static final String NOTO_SANS_KR_REGULAR= "NotoSansKR-Regular.otf", //고딕1
            NOTO_SERIF_KR_REGULAR= "NotoSerifKR-Regular.otf", //명조1
            GMARKET_SANS_BOLD= "GmarketSans-Bold.otf", //고딕2
            NOTO_SERIF_KR_BLACK= "NotoSerifKR-Black.otf", //명조2
            KCC_EUNYOUNG= "KccEunyoung.otf", //손글씨1
            MAPO_DACAPO = "MapoDacapo.otf", //손글씨2
            GHANACHOCOLATE = "Ghanachocolate.otf",  //손글씨3
            DUNG_GEUN_MO = "DungGeunMo.otf", //픽셀
            GMARKET_SANS_MEDIUM= "GmarketSans-Medium.otf",
            ROBOTO_BLACK_ITALIC = "Roboto-BlackItalic.ttf",
            NUNITO_SANS_REGULAR = "NunitoSans-Regular.ttf";



    public static final String[] FONT_LIST = { NOTO_SANS_KR_REGULAR, NOTO_SERIF_KR_REGULAR,
            GMARKET_SANS_BOLD, NOTO_SERIF_KR_BLACK,
            KCC_EUNYOUNG, MAPO_DACAPO, GHANACHOCOLATE,
            DUNG_GEUN_MO, GMARKET_SANS_MEDIUM, ROBOTO_BLACK_ITALIC,
            NUNITO_SANS_REGULAR};

    public static String getFontName(String server_font) {
        // indexOf compares with equals, so matching is exact and case-sensitive; a null or
        // unlisted name yields -1.
        int fontIdx = Arrays.asList(SERVER_FONT_LIST).indexOf(server_font);
        if (fontIdx == -1) {
            // Unknown names fall back to index 0, so getFontName never returns null and always
            // yields the first entry of FONT_LIST for a name it does not recognize.
            fontIdx = 0;
        }
        return FONT_LIST[fontIdx];
    }
}
