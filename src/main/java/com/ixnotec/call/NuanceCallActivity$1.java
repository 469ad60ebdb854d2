package com.ixnotec.call;

/**
 * Holds only a reference to the owning NuanceCallActivity, set at construction.
 */
final class NuanceCallActivity$1 {
  final NuanceCallActivity this$0;

  NuanceCallActivity$1(NuanceCallActivity activity) {
    this$0 = activity;
  }
}
