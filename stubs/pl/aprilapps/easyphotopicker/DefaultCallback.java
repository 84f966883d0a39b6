// Stand-in for EasyImage (pl.aprilapps.easyphotopicker, not served): the callbacks a caller
// implements.
package pl.aprilapps.easyphotopicker;

public abstract class DefaultCallback implements EasyImage.Callbacks {
}
