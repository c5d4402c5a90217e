// Stand-in for React Native's ReactActivityDelegate: the framework can't run here.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  // The root view is empty: it stands for the JS component, tagged with its name.
  public void onCreate(Bundle savedInstanceState) {
    View rootView = new View(activity);
    rootView.setTag(mainComponentName);
    activity.setContentView(rootView);
  }
}
