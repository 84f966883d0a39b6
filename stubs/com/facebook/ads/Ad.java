// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): what an ad
// listener is handed.
package com.facebook.ads;

public interface Ad {
}
