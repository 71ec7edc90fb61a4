// Stand-in (not the FolioReader library's code): part of a plain EPUB reader stand-in, see ui/FolioActivity.
package com.folioreader;

public class Config {
    public enum AllowedDirection { ONLY_VERTICAL, ONLY_HORIZONTAL, VERTICAL_AND_HORIZONTAL }

    public enum Direction { VERTICAL, HORIZONTAL }

    AllowedDirection allowedDirection = AllowedDirection.ONLY_VERTICAL;
    Direction direction = Direction.VERTICAL;
    boolean showTts = true;

    public Config setAllowedDirection(AllowedDirection allowedDirection) {
        this.allowedDirection = allowedDirection;
        return this;
    }

    public Config setDirection(Direction direction) {
        this.direction = direction;
        return this;
    }

    public Config setShowTts(boolean showTts) {
        this.showTts = showTts;
        return this;
    }
}
