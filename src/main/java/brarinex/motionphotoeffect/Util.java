package brarinex.motionphotoeffect;

public final class Util {
    /**
     * Cache file the crop screen writes its result to; each crop replaces the previous one.
     */
    public static final String CROPPED_IMAGE_NAME = "CropImage.jpg";

    private Util() {
    }
}
