/*
 * Maps each creative type to a small integer height and width that together form its aspect ratio.
 * The two methods are kept in step, so a type's pair reads as width by height. Interstitial types
 * depend on the global properties' slim flag. Any type not listed falls to default and gets zero
 * from both methods.
 */
package com.tapdaq.sdk;

class CreativeAspectRatioService {
    static int getAspectRatioHeight(CreativeType creativeType) {
        switch (creativeType) {
            case INTERSTITIAL_LANDSCAPE:
            case INTERSTITIAL_PORTRAIT:
                // Interstitials are 3 high by 2 wide when slim, and 4 high by 3 wide otherwise.
                return Tapdaq.tapdaq().properties().isSlim() ? 3 : 4;
            case SQUARE_SMALL:
            case SQUARE_MEDIUM:
            case SQUARE_LARGE:
            case NEWSFEED_WIDE_SMALL:
            case NEWSFEED_WIDE_MEDIUM:
            case NEWSFEED_WIDE_LARGE:
                return 1;
            case FULLSCREEN_TALL_SMALL:
            case FULLSCREEN_TALL_MEDIUM:
            case FULLSCREEN_TALL_LARGE:
                return 3;
            case FULLSCREEN_WIDE_SMALL:
            case FULLSCREEN_WIDE_MEDIUM:
            case FULLSCREEN_WIDE_LARGE:
                return 2;
            case STRIP_TALL_SMALL:
            case STRIP_TALL_MEDIUM:
            case STRIP_TALL_LARGE:
                return 5;
            // Strip wide is 1 high against 5 wide, the inverse of strip tall's 5 high by 1 wide.
            case STRIP_WIDE_SMALL:
            case STRIP_WIDE_MEDIUM:
            case STRIP_WIDE_LARGE:
                return 1;
            case NEWSFEED_TALL_SMALL:
            case NEWSFEED_TALL_MEDIUM:
            case NEWSFEED_TALL_LARGE:
                return 2;
            // Unlisted types yield 0 here and in getAspectRatioWidth alike.
            default:
                return 0;
        }
    }

    /**
     * Mirrors getAspectRatioHeight case by case; for example FULLSCREEN_WIDE is 3 wide by 2 high
     * and NEWSFEED_TALL is 1 wide by 2 high.
     */
    static int getAspectRatioWidth(CreativeType creativeType) {
        switch (creativeType) {
            case INTERSTITIAL_LANDSCAPE:
            case INTERSTITIAL_PORTRAIT:
                return Tapdaq.tapdaq().properties().isSlim() ? 2 : 3;
            case SQUARE_SMALL:
            case SQUARE_MEDIUM:
            case SQUARE_LARGE:
            case STRIP_TALL_SMALL:
            case STRIP_TALL_MEDIUM:
            case STRIP_TALL_LARGE:
            case NEWSFEED_TALL_SMALL:
            case NEWSFEED_TALL_MEDIUM:
            case NEWSFEED_TALL_LARGE:
                return 1;
            case FULLSCREEN_TALL_SMALL:
            case FULLSCREEN_TALL_MEDIUM:
            case FULLSCREEN_TALL_LARGE:
            case NEWSFEED_WIDE_SMALL:
            case NEWSFEED_WIDE_MEDIUM:
            case NEWSFEED_WIDE_LARGE:
                return 2;
            case FULLSCREEN_WIDE_SMALL:
            case FULLSCREEN_WIDE_MEDIUM:
            case FULLSCREEN_WIDE_LARGE:
                return 3;
            case STRIP_WIDE_SMALL:
            case STRIP_WIDE_MEDIUM:
            case STRIP_WIDE_LARGE:
                return 5;
            default:
                return 0;
        }
    }
}
