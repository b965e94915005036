/*
 * Exercises OptionsActivity's settings list under Robolectric: the title, the row count and
 * disabled section headers, and the rows that start external intents or other screens. It also
 * covers the language dialog that restarts Options in the chosen locale and the clear-data
 * confirmation. Each test builds a fresh activity, taps rows through click and reads the intent
 * the activity started next. Other option tests share click, so the row numbers here follow the
 * list's order.
 */
package com.seltavio.pushups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seltavio.pushups.util.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OptionsTest extends AppTestBase {
    private final Context app = RuntimeEnvironment.getApplication();

    private static OptionsActivity open() {
        return Robolectric.buildActivity(OptionsActivity.class).setup().get();
    }

    /** Clicks the row as the list does and returns the screen or intent it started, if any. */
    static Intent click(OptionsActivity options, int row) {
        shadowOf((ListView) options.findViewById(R.id.listView1)).performItemClick(row);
        // Idling the main looper lets posted click handling and dialogs finish before the started
        // intent is read. getNextStartedActivity consumes the intent it returns and gives null
        // when nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(options).getNextStartedActivity();
    }

    @Test
    public void titleRowsAndWayBackToMain() {
        OptionsActivity options = open();
        assertEquals(app.getString(R.string.page01options), options.getSupportActionBar().getTitle());
        ListView list = options.findViewById(R.id.listView1);
        ListAdapter adapter = list.getAdapter();
        // The list has 16 rows; the section headers at 0 and 9 are not enabled.
        assertEquals(16, adapter.getCount());
        assertFalse(adapter.isEnabled(0));
        assertFalse(adapter.isEnabled(9));
        assertEquals(app.getString(R.string.page02title2), ((TextView) adapter.getView(9, null, list)
                .findViewById(R.id.list_section_title)).getText().toString());
        // The last row, below the fold, shows the manifest's version name.
        assertEquals(String.format(app.getString(R.string.app_ver_subtitle), "1.0"),
                ((TextView) adapter.getView(15, null, list).findViewById(R.id.detail_text)).getText().toString());
        // Row 0 is a header, so clicking it starts nothing.
        assertEquals(null, click(options, 0));

        // Both the action bar's home item and the back key start MainActivity and finish Options.
        options.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
        assertTrue(options.isFinishing());
        OptionsActivity again = open();
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void rowsSendTheirIntents() {
        OptionsActivity options = open();
        // Row 8 opens an https help page.
        Intent help = click(options, 8);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https", help.getData().getScheme());

        // Row 11 wraps an ACTION_SEND of the share text in a chooser, and the EXTRA_INTENT extra
        // holds that inner intent.
        Intent share = click(options, 11);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));

        // Row 12 opens a mailto address for feedback.
        Intent feedback = click(options, 12);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto", feedback.getData().getScheme());

        // Row 14 opens the privacy policy page and also toasts its title.
        Intent policy = click(options, 14);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://policy.example/privacypolicy.html", policy.getDataString());
        assertEquals(app.getString(R.string.privacy_policy), ShadowToast.getTextOfLatestToast());

        // Row 2 starts the widget screen and finishes Options.
        Intent widget = click(options, 2);
        assertEquals(WidgetSubActivity.class.getName(), widget.getComponent().getClassName());
        assertTrue(options.isFinishing());
    }

    @Test
    public void webPagesLoadAndBackLeadsToOptions() {
        // Row 13's intent is fed to ThanksActivity so it builds as if launched from Options. Its
        // WebView loads the thanks page, and back returns to Options.
        Intent thanksIntent = click(open(), 13);
        ThanksActivity thanks = Robolectric.buildActivity(ThanksActivity.class, thanksIntent).setup().get();
        WebView page = thanks.findViewById(R.id.More_webView);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/thanks_pushups.html"));
        thanks.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(OptionsActivity.class.getName(), shadowOf(thanks).getNextStartedActivity().getComponent().getClassName());
        assertTrue(thanks.isFinishing());

        // Row 10 starts More, whose WebView loads the more-apps page.
        Intent moreIntent = click(open(), 10);
        assertEquals(More.class.getName(), moreIntent.getComponent().getClassName());
        More more = Robolectric.buildActivity(More.class, moreIntent).setup().get();
        assertTrue(shadowOf((WebView) more.findViewById(R.id.More_webView)).getLastLoadedUrl().endsWith("/more_apps.html"));
    }

    @Test
    public void languageChoiceIsStoredAndOptionsRestartsInIt() {
        OptionsActivity options = open();
        // Row 7 shows a list dialog with one entry for each item in the languages array.
        click(options, 7);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getResources().getStringArray(R.array.languages).length, dialog.getListView().getCount());
        // Picking index 1 stores language 1, finishes Options and starts it again. Building the
        // new instance from that intent applies the stored language, so its configuration reports
        // de.
        shadowOf(dialog).clickOnItem(1);

        assertEquals(1, PreferenceStore.getLanguage(app));
        assertTrue(options.isFinishing());
        Intent restart = shadowOf(options).getNextStartedActivity();
        assertEquals(OptionsActivity.class.getName(), restart.getComponent().getClassName());
        OptionsActivity again = Robolectric.buildActivity(OptionsActivity.class, restart).setup().get();
        assertEquals("de", again.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void clearDataAsksThenResetsAndKeepsFirstRunKeys() {
        // Seeds what clearing should remove: 30 training reps and a record of 30. Both first-run
        // flags are also switched off.
        insert(app, 2024, 5, 3, 30, WorkoutType.TRAINING);
        PreferenceStore.setRecord(app, 30);
        PreferenceStore.markNotFirst(app);
        PreferenceStore.markNotFirstSlide(app);

        OptionsActivity options = open();
        // Row 6 asks through a support AlertDialog, and its negative button leaves the 30 reps in
        // place.
        click(options, 6);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, RecordDatabase.getInstance().getTotalCount(app));

        // Confirming empties the records, resets the record to 0, sets the clear-data flag and
        // shows a toast. The first-run and first-slide flags stay as they were.
        click(options, 6);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, RecordDatabase.getInstance().getTotalCount(app));
        assertEquals(0, PreferenceStore.getRecord(app));
        assertTrue(PreferenceStore.isClearData(app));
        assertEquals(app.getString(R.string.clear_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceStore.isFirst(app));
        assertFalse(PreferenceStore.isFirstSlide(app));
    }
}
