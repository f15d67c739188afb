/*
 * Callback that receives a state code plus any extra parameters and returns an int result.
 */
package com.mirabex.tunekast3.utils.ads;

public interface AdStatusListener {

	int onStatusChanged(int state, Object... params);

}
