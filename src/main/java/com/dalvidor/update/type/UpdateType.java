package com.dalvidor.update.type;

/**
 * autoupdate: the check made by the app on its own at start-up.
 * checkupdate: a check the user asked for; the caller reports "no new version" itself.
 */
public enum UpdateType {
    autoupdate,
    checkupdate
}
