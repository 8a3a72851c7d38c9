// Stand-in for the Marmalade engine's LoaderActivity (the engine host is not rebuilt): a plain
// Activity that records itself as the running activity, nothing more.
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;

public class LoaderActivity extends Activity
{
	public static LoaderActivity m_Activity;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_Activity = this;
	}
}
