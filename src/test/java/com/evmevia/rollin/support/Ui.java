package com.evmevia.rollin.support;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

/**
 * What a person does on screens the tests share: pick a city from suggestions, find a row or a button,
 * choose a menu item, answer a dialog, select a tab, wait for a text.
 */
public final class Ui {

    /** Names of the stand-in's cities by id (stubs/data.json), typed as the user would. */
    private static final String[] CITY = {null, "Bogot", "Medell", "Cali", "Tunja", "Ibagu", "Bucaram", "Armen",
            "Villavic", "Girard", "Rionegr", "Zipaqu", "Sogamos"};

    private Ui() { }

    /** Types the start of the city's name (it matches that city alone) and picks it from the suggestion popup. */
    public static void pickCity(Activity activity, int fieldId, int cityId) {
        PublishForm.pickCity(activity, fieldId, CITY[cityId]);
    }

    /** Searches the route with the Home form (both cities, then "next"), as on the main screen. */
    public static void searchRoute(Activity main, int[] route) {
        pickCity(main, com.evmevia.rollin.R.id.publish_city_from, route[0]);
        pickCity(main, com.evmevia.rollin.R.id.publish_city_to, route[1]);
        main.findViewById(com.evmevia.rollin.R.id.publish_btn_step2).performClick();
    }

    /**
     * Scrolls the list on (loading its next pages, as earlier runs may have left items before
     * the wanted one) until an item matches, then taps that item's row.
     */
    public static void tapItem(RecyclerView list, IntPredicate matches) {
        itemRow(list, matches).performClick();
    }

    /** Like tapItem, but returns the matching item's row laid out on screen (e.g. for a long press). */
    public static View itemRow(RecyclerView list, IntPredicate matches) {
        Await.until(() -> {
            list.scrollToPosition(Math.max(0, count(list) - 1));
            Nav.idle(100);
            return position(list, matches) >= 0;
        });
        int at = position(list, matches);
        list.scrollToPosition(at);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(at).itemView;
    }

    private static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static int position(RecyclerView list, IntPredicate matches) {
        for (int i = 0; i < count(list); i++) {
            if (matches.test(i)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the row of the list that shows the text, or null. */
    public static View rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            for (String shown : Screen.texts(row)) {
                if (shown.contains(text)) {
                    return row;
                }
            }
        }
        return null;
    }

    /** @return the first visible view under root whose text is exactly the given one, or null. */
    public static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** @return the first view of the type under root, or null. */
    public static <V extends View> V first(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** @return the first added fragment of the type, searched through the child fragments too. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                return (T) f;
            }
            if (f.isAdded()) {
                T found = fragment(f.getChildFragmentManager(), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Chooses an item of the activity's own options menu, as the toolbar shows it. */
    public static void chooseMenu(Activity activity, int itemId) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(itemId);
        assertNotNull("menu item missing", item);
        assertTrue("menu item hidden", item.isVisible());
        activity.onOptionsItemSelected(item);
    }

    /** Taps a button of the dialog shown last. */
    public static void tapDialog(int which) {
        Nav.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        ((AlertDialog) dialog).getButton(which).performClick();
        Nav.idle(100);
    }

    /** Selects the tab with the title in the activity's tab bar and returns the page's view. */
    public static View tab(Activity activity, int tabLayoutId, int pagerId, String title) {
        TabLayout tabs = activity.findViewById(tabLayoutId);
        ViewPager pager = activity.findViewById(pagerId);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
                Nav.idle(300);
                return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(i).getView();
            }
        }
        throw new AssertionError(title + " not among the tabs");
    }

    public static List<String> tabTitles(Activity activity, int tabLayoutId) {
        TabLayout tabs = activity.findViewById(tabLayoutId);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    /** Waits until the view shows the text. */
    public static void awaitText(View view, String text) {
        try {
            Await.until(() -> Screen.texts(view).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError(text + " not in " + Screen.texts(view), e);
        }
    }

    public static void awaitText(Activity activity, String text) {
        awaitText(activity.getWindow().getDecorView(), text);
    }
}
