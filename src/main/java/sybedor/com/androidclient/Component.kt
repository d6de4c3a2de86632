package sybedor.com.androidclient

import android.app.Activity

/**
 * Declared disabled as a HOME activity. resetDefault enables it around the HOME launch so that
 * the system asks again for the default launcher.
 */
class Component : Activity()
