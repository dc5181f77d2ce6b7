/*
 * Lists app and page lifecycle events. Each constant carries the string that getValue returns
 * through NamedValue, so the event can be dispatched by that name.
 */
package player.events;

import player.api.NamedValue;

/**
 * Application and page lifecycle events.
 */

public enum LifecycleEvent implements NamedValue {
    ON_APP_START("onAppStart"),
    ON_APP_RESUME("onAppResume"),
    ON_APP_PAUSE("onAppPause"),
    ON_APP_STOP("onAppStop"),
    ON_APP_DESTROY("onAppDestroy"),
    ON_PAGE_FINISHED("onPageFinished"),
    RESET_TIMERS("resetTimers"),
    ;

    /**
     * Set once by the constructor.
     */
    private String value;


    LifecycleEvent(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

}
