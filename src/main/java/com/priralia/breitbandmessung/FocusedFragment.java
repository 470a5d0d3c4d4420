/*
 * Contract for test tabs; Fragment already supplies setArguments(Bundle).
 */
package com.priralia.breitbandmessung;

import android.os.Bundle;

public interface FocusedFragment {		
	void onDisplayView();
	void setArguments(Bundle arg);
}
