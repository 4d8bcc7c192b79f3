/*
 * Subclasses EntryActivity without adding members, so all its behaviour is inherited.
 */
package io.cordova.BradeLix.wxapi;

public class WXEntryActivity extends EntryActivity {
}
