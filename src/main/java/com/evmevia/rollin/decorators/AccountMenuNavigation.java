package com.evmevia.rollin.decorators;

import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.evmevia.rollin.R;
import com.evmevia.rollin.fragments.about.AboutOptionFragment;
import com.evmevia.rollin.fragments.demands.MainDemandFragment;
import com.evmevia.rollin.fragments.help.HelpFragment;
import com.evmevia.rollin.fragments.home.MainHomeFragment;
import com.evmevia.rollin.fragments.payments.PaymentListFragment;
import com.evmevia.rollin.fragments.posts.TabPostFragment;
import com.evmevia.rollin.fragments.publish.TabPublishFragment;
import com.evmevia.rollin.fragments.publish.UpdatePublishDataFragment;
import com.evmevia.rollin.fragments.session.AccountOptionsFragment;
import com.evmevia.rollin.fragments.session.AlliesFragment;
import com.evmevia.rollin.fragments.session.ChangePasswordFragment;
import com.evmevia.rollin.fragments.session.EditProfileFragment;
import com.evmevia.rollin.fragments.session.EditVehicleFragment;
import com.evmevia.rollin.fragments.session.payment.TabPaymentInfo;
import com.evmevia.rollin.interfaces.CanSetTitle;
import com.evmevia.rollin.interfaces.HasSupportForTabs;
import com.evmevia.rollin.utils.DebugUtils;

/**
 * Navegacion del menu principal: cambia las secciones en R.id.main_fragment_container y abre los
 * formularios de la cuenta encima de ellas, en el back stack.
 */
public abstract class AccountMenuNavigation
        extends ScoreActions
        implements HasSupportForTabs, CanSetTitle {

    private static final String TAG_HOME = "home";
    private static final String TAG_MY_ROLLINS = "my_rollins";
    private static final String TAG_ALLIES = "allies";
    private static final String TAG_MORE = "more";
    private static final String TAG_ACCOUNT = "account";
    /**
     * Same tag UpdatePublishDataFragment uses when it replaces itself with the publish tabs.
     */
    private static final String TAG_PUBLISH = "publish";
    private static final String TAG_UPDATE = "update";
    private static final String TAG_EDIT_PROFILE = "edit_profile";
    private static final String TAG_EDIT_VEHICLE = "edit_vehicle";
    private static final String TAG_CHANGE_PASSWORD = "change_password";
    private static final String TAG_PAYMENT_INFO = "payment_info";
    private static final String TAG_PAYMENTS = "payments";
    private static final String TAG_LEGAL = "legal";
    private static final String TAG_DEMANDS = "demands";

    /**
     * Selects an item of the bottom navigation (nav_home, nav_my_rollins, nav_allies, nav_more or
     * nav_my_account) and opens its section.
     */
    public abstract void forceSelection(int menuSelectId);

    public void openHome() {
        showSection(MainHomeFragment.getInstance(), TAG_HOME);
    }

    public void openMyRollins() {
        showSection(TabPostFragment.getInstance(), TAG_MY_ROLLINS);
    }

    public void openAllies() {
        showSection(new AlliesFragment(), TAG_ALLIES);
    }

    /**
     * The "more" tab holds the help topics, the contact with support and, below them, the payment
     * history and the legal pages (rows of fragment_help that call openPayments and openLegal).
     */
    public void openMore() {
        showSection(new HelpFragment(), TAG_MORE);
    }

    public void openPayments(View view) {
        showForm(PaymentListFragment.getInstance(), TAG_PAYMENTS);
    }

    public void openLegal(View view) {
        showForm(AboutOptionFragment.getInstance(), TAG_LEGAL);
    }

    public void openAccountMenu() {
        showSection(AccountOptionsFragment.getInstance(), TAG_ACCOUNT);
    }

    /**
     * The "Mis solicitudes" row of the account menu: requests and invitations, with the driver /
     * passenger tabs (driverAction / passengerAction reach MainDemandFragment through
     * driverSelected / passengerSelected).
     */
    public void openDemands(View view) {
        showTabs();
        showSection(MainDemandFragment.getInstance(), TAG_DEMANDS);
    }

    /**
     * Shows R.id.main_tabs with the driver tab selected.
     */
    protected abstract void showTabs();

    public void openPublish() {
        showSection(TabPublishFragment.getInstance(), TAG_PUBLISH);
        // TabPublishFragment does not set a title of its own.
        setCustomTitle(getString(R.string.publish_title));
    }

    public void openUpdateData() {
        showSection(UpdatePublishDataFragment.getInstance(), TAG_UPDATE);
    }

    /**
     * Opens the publish forms, or the update-data form first when the birth date is missing.
     */
    public abstract void validateUserCompleteData();

    /**
     * The toolbar's "Publicar" item is the way to the full publish forms.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_publish, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_publish) {
            validateUserCompleteData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //--------------------------------------------------------------------------------------------//
    //  AccountMenu
    //--------------------------------------------------------------------------------------------//

    /**
     * The forms get no model, so they load the profile themselves.
     */
    @Override
    public void showEditPersonalInformationForm() {
        showForm(EditProfileFragment.getInstance(null), TAG_EDIT_PROFILE);
    }

    @Override
    public void showEditVehicleInformationForm() {
        showForm(EditVehicleFragment.getInstance(null), TAG_EDIT_VEHICLE);
    }

    @Override
    public void showActionChangePassword() {
        showForm(ChangePasswordFragment.getInstance(), TAG_CHANGE_PASSWORD);
    }

    @Override
    public void showPaymentInformationForm() {
        showForm(TabPaymentInfo.getInstance(), TAG_PAYMENT_INFO);
    }

    /**
     * The account tab's payment data row.
     */
    public void openPaymentInformation(View view) {
        showPaymentInformationForm();
    }

    //--------------------------------------------------------------------------------------------//
    //  Tabs of the visible section
    //--------------------------------------------------------------------------------------------//

    @Override
    public void driverSelected() {
        Fragment fragment = getVisibleFragment();
        if (fragment instanceof HasSupportForTabs) {
            ((HasSupportForTabs) fragment).driverSelected();
        }
    }

    @Override
    public void passengerSelected() {
        Fragment fragment = getVisibleFragment();
        if (fragment instanceof HasSupportForTabs) {
            ((HasSupportForTabs) fragment).passengerSelected();
        }
    }

    /**
     * Tag of the fragment shown in the main container, or null when there is none.
     */
    public String getVisibleFragmentTag() {
        Fragment fragment = getVisibleFragment();
        return fragment != null ? fragment.getTag() : null;
    }

    private Fragment getVisibleFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /**
     * Default handling of the errors the subclasses do not handle. The code may be null.
     */
    @Override
    public void responseError(String errorCode, Object details) {
        String message;
        if (errorCode == null && details == null) {
            message = getString(R.string.internal_error);
        } else {
            message = DebugUtils.parseError(errorCode, details);
        }

        View container = findViewById(R.id.main_coordinator);
        if (container == null) {
            container = findViewById(android.R.id.content);
        }
        Snackbar.make(container, message, Snackbar.LENGTH_LONG).show();
    }

    //--------------------------------------------------------------------------------------------//
    //  Fragment transactions
    //--------------------------------------------------------------------------------------------//

    /**
     * Replaces the main section. Any form opened over the previous section is dropped first.
     * State loss is allowed because sections are also opened from request callbacks.
     */
    private void showSection(Fragment fragment, String tag) {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0 && !manager.isStateSaved()) {
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        manager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.main_fragment_container, fragment, tag)
                .commitAllowingStateLoss();
    }

    /**
     * Opens a form over the current section. Back (or the up arrow) returns to the section.
     */
    private void showForm(Fragment fragment, String tag) {
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        android.R.anim.fade_in,
                        android.R.anim.fade_out,
                        android.R.anim.fade_in,
                        android.R.anim.fade_out
                )
                .replace(R.id.main_fragment_container, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }
}
