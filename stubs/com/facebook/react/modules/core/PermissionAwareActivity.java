// Stand-in for React Native's modules.core (com.facebook.react.modules.core.PermissionAwareActivity): a host that
// asks for permissions on behalf of native modules.
package com.facebook.react.modules.core;

public interface PermissionAwareActivity {
  int checkPermission(String permission, int pid, int uid);

  int checkSelfPermission(String permission);

  boolean shouldShowRequestPermissionRationale(String permission);

  void requestPermissions(String[] permissions, int requestCode, PermissionListener listener);
}
