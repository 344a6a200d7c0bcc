/**
 * Plays frame animation from one of two sources: an AnimationData sheet with numbered tracks, or a
 * single image strip of equal-width frames laid side by side. The constructor that is called sets
 * fromSheet, and paint uses that flag to choose the drawing path. setTrack and setIndex move the
 * current position. For a sheet, they also read the frame's width and height again from entries 2
 * and 3 of getFrameData.
 */
public final class FrameAnimation {
    public byte transform;
    public AnimationData sheet;
    public byte track;
    public short index;
    public short frameWidth;
    public short frameHeight;
    public short frameCount;
    private boolean fromSheet;
    private javax.microedition.lcdui.Image image;

    public FrameAnimation(AnimationData animationData) {
        if (animationData != null) {
            sheet = animationData;
            track = 0;
            index = 0;
            // Only the size of frame 0 on track 0 is read here; the other entries of the returned
            // array are not used.
            short[] info = sheet.getFrameData(track, (byte) index, 0, 0, 0);
            if (info != null) {
                frameWidth = info[2];
                frameHeight = info[3];
            }
            frameCount = getFrameCount(track);
            fromSheet = true;
        }
    }

    public FrameAnimation(javax.microedition.lcdui.Image image, int frameWidth, int frameHeight) {
        if (image != null) {
            this.image = image;
            this.frameWidth = (short) frameWidth;
            this.frameHeight = (short) frameHeight;
            // The frame count is the strip width divided by the frame width, rounded down. A
            // 100-pixel strip of 32-pixel frames gives 3 frames, and the last 4 pixels are never
            // shown. A frameWidth of zero throws ArithmeticException.
            frameCount = (short) (this.image.getWidth() / frameWidth);
            fromSheet = false;
        }
    }

    private short getFrameCount(int track) {
        return sheet.frameCounts[track];
    }

    public final void setTrack(int aTrack) {
        // Track numbers past the last sequence are ignored, and so is a bitmap-backed animation.
        if (sheet == null || aTrack > sheet.sequences.length - 1) {
            return;
        }
        track = (byte) aTrack;
        frameCount = getFrameCount(track);
        // An index past the new sequence's end starts it again; either way the size is read anew.
        setIndex(index < frameCount ? index : 0);
    }

    public final void paint(javax.microedition.lcdui.Graphics g, int x, int y) {
        if (fromSheet) {
            if (sheet != null) {
                sheet.paintFrame(g, track, index, x, y);
            }
        } else if (image != null) {
            int sx = frameWidth * index;
            // Frame n starts n times frameWidth pixels from the left of the strip. Anchor 33 is
            // HCENTER plus BOTTOM, so (x, y) is the bottom centre of the frame.
            g.drawRegion(image, sx, 0, frameWidth, frameHeight, transform, x, y, 33);
        }
    }

    public final void setIndex(int anIndex) {
        // An out-of-range index is ignored and the current frame stays as it is. With a frameCount
        // of 0, every index is rejected.
        if (anIndex < 0 || anIndex >= frameCount) {
            return;
        }
        index = (short) anIndex;
        if (fromSheet) {
            short[] info = sheet.getFrameData(track, (byte) index, 0, 0, 0);
            if (info != null) {
                frameWidth = info[2];
                frameHeight = info[3];
            }
        }
    }
}
