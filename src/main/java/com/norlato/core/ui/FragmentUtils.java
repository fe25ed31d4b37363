package com.norlato.core.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import com.norlato.core.logging.Logger;

import java.util.List;

/**
 * Utilities for working with fragments.
 */
public final class FragmentUtils {

    private static final String LOG_TAG = "FragmentUtils";


    /**
     * Adds fragment to the specified fragment manager.
     *
     * @param fm fragment manager.
     * @param tag tag to assign to fragment, if null fragment will not have a tag.
     * @param fragment fragment to add.
     */
    public static void add(FragmentManager fm, String tag, Fragment fragment) {
        // A containerId of -1 takes the branch without a container id below.
        add(fm, tag, fragment, -1, true);
    }

    /**
     * Adds fragment to the specified fragment manager.
     *
     * @param fm fragment manager.
     * @param tag tag to assign to fragment, if null fragment will not have a tag.
     * @param fragment fragment to add.
     * @param containerId the identifier of the container whose fragment is to be replaced.
     */
    public static void add(FragmentManager fm, String tag, Fragment fragment, int containerId) {
        add(fm, tag, fragment, containerId, true);
    }

    /**
     * Adds fragment to the specified fragment manager.
     *
     * @param fm fragment manager.
     * @param tag tag to assign to fragment, if null fragment will not have a tag.
     * @param fragment fragment to add.
     * @param overwrite if false it will disallow adding fragment with the same tag if exists.
     */
    public static void add(FragmentManager fm, String tag, Fragment fragment, boolean overwrite) {
        add(fm, tag, fragment, -1, overwrite);
    }

    /**
     * Adds fragment to the specified fragment manager.
     *
     * @param fm fragment manager.
     * @param tag tag to assign to fragment, if null fragment will not have a tag.
     * @param fragment fragment to add.
     * @param containerId the identifier of the container whose fragment is to be replaced.
     * @param overwrite false to disallow adding fragment with the same tag if exists.
     */
    public static void add(FragmentManager fm, String tag, Fragment fragment,
                           int containerId, boolean overwrite) {
        add(fm, tag, fragment, containerId, overwrite, false);
    }

    /**
     * Adds fragment to the specified fragment manager.
     *
     * @param fm fragment manager.
     * @param tag tag to assign to fragment, if null fragment will not have a tag.
     * @param fragment fragment to add.
     * @param containerId the identifier of the container whose fragment is to be replaced.
     * @param overwrite false to disallow adding fragment with the same tag if exists.
     * @param addToBackStack true to add transaction to the back stack
     */
    public static void add(FragmentManager fm, String tag, Fragment fragment,
                           int containerId, boolean overwrite, boolean addToBackStack) {
        // Bad input is only logged at debug level and nothing is thrown, so callers get no signal
        // that the fragment was not added. The checks run in order: fragment, then manager, then
        // the destroyed-manager branch.
        if (fragment == null) {
            Logger.debug(LOG_TAG, "Unable to add fragment with tag %s: fragment is null", tag);
        } else if (fm == null) {
            Logger.debug(LOG_TAG, "Unable to add fragment with tag %s: FragmentManager is null", tag);
        } else if (fm.isDestroyed()) {
            Logger.debug(LOG_TAG, "Unable to add fragment with tag %s: FragmentManager is destroyed", tag);
        } else {
            final Fragment oldFragment = fm.findFragmentByTag(tag);
            // With overwrite false, an existing oldFragment blocks the add and nothing is
            // committed. With overwrite true, oldFragment is handled in the same transaction as
            // the new fragment, so both changes commit together.
            if (overwrite || oldFragment == null) {
                FragmentTransaction ft = fm.beginTransaction();
                if (oldFragment != null) {
                    ft.remove(oldFragment);
                }

                if (addToBackStack) {
                    ft.addToBackStack((String) null);
                }

                // Any non-positive id, including the -1 from the shorter overloads, goes to the
                // overload without a container.
                if (containerId <= 0) {
                    ft.add(fragment, tag);
                } else {
                    ft.add(containerId, fragment, tag);
                }

                ft.commit();

                fm.executePendingTransactions();

                Logger.debug(LOG_TAG, "Fragment[%s] added", tag);
            } else {
                Logger.debug(LOG_TAG, "Unable to add fragment with tag %s: fragment with the same "+
                    "tag is found", tag);
            }
        }
    }

    /**
     * Replaces fragment of the specified fragment manager.
     *
     * @param fm fragment manager.
     * @param tag tag to assign to fragment, if null fragment will not have a tag.
     * @param fragment fragment to add.
     * @param containerId the identifier of the container whose fragment is to be replaced.
     */
    public static void replace(FragmentManager fm, String tag, Fragment fragment, int containerId) {
        // Same null and destroyed-manager guards as add, and failures are only logged.
        if (fragment == null) {
            Logger.debug(LOG_TAG, "Unable to replace fragment with tag %s: fragment is null", tag);
        } else if (fm == null) {
            Logger.debug(LOG_TAG, "Unable to replace fragment with tag %s: FragmentManager is null",
                tag);
        } else if (fm.isDestroyed()) {
            Logger.debug(LOG_TAG, "Unable to replace fragment with tag %s: " +
                "FragmentManager is destroyed", tag);
        } else {
            FragmentTransaction ft = fm.beginTransaction();

            if (containerId > 0) {
                ft.replace(containerId, fragment, tag);
            }

            ft.commit();
        }
    }

    /**
     * Removes fragment from the specified fragment manager.
     *
     * @param fm fragment manager.
     * @param tag tag of the fragment to remove.
     */
    public static void remove(FragmentManager fm, String tag) {
        // For example, fm null and tag "x" logs "Fragment[x] not removed because
        // fragmentManager==null, tag!=null".
        if (fm == null || tag == null) {
            Logger.warn(LOG_TAG, "Fragment[%s] not removed because fragmentManager%s=null, " +
                "tag%s=null", tag, fm == null ? "=" : "!", tag == null ? "=" : "!");
        } else {
            Fragment oldFragment = fm.findFragmentByTag(tag);
            if (oldFragment != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(oldFragment);
                ft.commit();

                Logger.debug(LOG_TAG, "Fragment[%s] removed", tag);
            } else {
                Logger.warn(LOG_TAG, "Fragment[%s] not found for remove", tag);
            }
        }
    }

    /**
     * Removes all fragments used with that fragment manager.
     *
     * @param fragmentManager manager to use.
     */
    public static void removeAll(FragmentManager fragmentManager) {
        // Null entries in the list are skipped, and all removals go into one transaction.
        List<Fragment> all = fragmentManager.getFragments();
        if (all != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (Fragment fragment : all) {
                if (fragment != null) {
                    transaction.remove(fragment);
                }
            }
            transaction.commitAllowingStateLoss();

            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Removes all fragments used with that fragment manager excluding with the exceptionTag.
     * Nothing is removed when exceptionTag is null.
     *
     * @param fragmentManager manager to use.
     * @param exceptionTag which fragments not to remove.
     */
    public static void removeAllExcept(FragmentManager fragmentManager,
                                       String exceptionTag) {
        // A fragment with a null tag never equals a non-null exceptionTag, so untagged fragments
        // are removed as well.
        List<Fragment> all = fragmentManager.getFragments();
        if (all != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            for (Fragment fragment : all) {
                if (fragment != null) {
                    if ((exceptionTag != null) && !exceptionTag.equals(fragment.getTag())) {
                        transaction.remove(fragment);
                    }
                }
            }

            transaction.commitAllowingStateLoss();

            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Checks if fragment is found from the specified fragment manager.
     *
     * @param fm fragment manager.
     * @param tag tag of the fragment to check.
     * @return true if fragment is found in the specified fragment manager; false otherwise.
     */
    public static boolean contains(FragmentManager fm, String tag) {
        // A null manager gives false rather than throwing.
        boolean result = false;
        if (fm != null) {
            final Fragment f = fm.findFragmentByTag(tag);
            result = f != null;
        }
        return result;
    }

    /**
     * Finds fragment from the specified fragment manager.
     *
     * @param fm fragment manager.
     * @param tag tag of the fragment to check.
     * @return fragment if found in the specified fragment manager;
     * null otherwise.
     */
    public static Fragment findFragment(FragmentManager fm, String tag) {
        // A null manager gives null.
        Fragment result = null;
        if (fm != null) {
            result = fm.findFragmentByTag(tag);
        }
        return result;
    }
}
