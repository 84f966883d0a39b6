package brarinex.motionphotoeffect.Utils;

/**
 * A segment between two points.
 */
public class utils5 {

    public utils2 start;
    public utils2 end;

    public utils5(utils2 start, utils2 end) {
        this.start = start;
        this.end = end;
    }

    public float getSlope() {
        return (end.getY() - start.getY()) / (end.getX() - start.getX());
    }

    @Override
    public boolean equals(Object o) {
        utils5 e1 = (utils5) o;
        return (e1.start.equals(start) || e1.start.equals(end)) && (e1.end.equals(start) || e1.end.equals(end));
    }

}
