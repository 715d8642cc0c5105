/*
 * Slot-2 variant with its own notification id, activity to reopen and title, so it runs beside the
 * slot-1 service.
 */
package com.cylavik.ran;

/** The slot-2 background service (see KeepOnlineService). */
public class KeepOnlineService2 extends KeepOnlineService {
    @Override protected int notificationId() { return 8; }
    @Override protected Class<?> gameClass() { return CylavikActivity2.class; }
    @Override protected String title() { return "CYLAVIK Slot 2 is still online"; }
}
