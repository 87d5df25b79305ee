/*
 * Holds fixed configuration strings, each read through toString, plus a debug flag read from
 * resources on every call.
 */
package Configs;

import garriRel.Helper.UniversalGetter;

import team.vc.liberoedicola.R;

public enum Configs {

    /**
     * Read from resources once, when the class loads, so the UniversalGetter context must already
     * exist.
     */
    URLCONFIG(UniversalGetter.getContext().getString(R.string.vnp_app_url)),
    KEY("YOUR_KEY_HERE");

    private String value = null;

    Configs(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    public static boolean debugActive(){
        // Any string other than "true", in any case, gives false.
        return Boolean.parseBoolean(UniversalGetter.getContext().getString(R.string.debug));
    }
}
