/*
 * Shows one profile's personal data, with option 5 meaning the user's own profile and other values
 * choosing which star ratings and contact fields appear. onCreateView binds the views and wires
 * the phone and email taps by option, and the profile data arrives later through setModel or from
 * saved state. fillViewWithModel turns the model into text, stars, status icons and tag chips. On
 * the own profile, tapping the phone opens SMS validation, whose result comes back in
 * onActivityResult, and tapping the email asks PassenService to send a link. isRunning blocks a
 * second email request until the callback, responseError or onStop clears it.
 */
package com.evmevia.rollin.fragments.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmevia.rollin.R;
import com.evmevia.rollin.SmsValidationActivity;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.HasTitle;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.MessageHandler;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.Roller;
import com.evmevia.rollin.models.Rolli;
import com.evmevia.rollin.services.PassenService;
import com.evmevia.rollin.utils.AppState;
import com.evmevia.rollin.utils.DebugUtils;
import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragment para mostrar los datos principales de un perfil
 */

public class ProfileDetailFragment extends Fragment implements HasTitle, InternetErrorInterface {


	/**
	 * Tags the SMS validation request so onActivityResult can tell its result apart from others.
	 */
	private static final int REQUEST_SMS_CODE = 4897;
	private TextInputLayout frgProfileTilBirthDate;
	private TextInputEditText frgProfileIetBirthDate;
	private LinearLayout frgProfRolliLoadingContainer;
	private TextView frgProfRolliLoadingTx;
	private ProgressBar frgProfRolliLoadingPgr;
	private NestedScrollView frgProfRolliContainer;
	private TextInputEditText frgProfRolliTieName;
	private TextInputEditText frgProfRolliTieLastname;
	private TextInputEditText frgProfRolliTiePhone;
	private TextInputEditText frgProfRolliTieEmail;
	private FlexboxLayout frgProfRolliFblInterest;
	private FlexboxLayout frgProfRolliFblMusic;
	private TextInputEditText frgProfRolliTieOccupation;
	private LinearLayout frgProfStarPartnerContainer;
	private LinearLayout frgProfStarCaptainContainer;
	/**
	 * Profile shown. For options 5, 1 and 3 it must be a Roller, because fillViewWithModel casts
	 * it to read score_captain, and a plain Rolli would throw ClassCastException.
	 */
	private Rolli model;
	private MessageHandler mListener;
	private PassenService service;
	/**
	 * Handle of the pending email-link request, cancelled in onStop.
	 */
	private Cancelable task;
	/**
	 * Set while an email link request is in flight, so repeated taps send only one request.
	 */
	private boolean isRunning = false;
	//5 corresponde al perfil propio
	private int option = 5;
	private TextView frgProfFacebookProfile;
	private View.OnClickListener showProfileLink = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			String link = model.profile_link;
			if (!link.startsWith("https")){
				link = "https://facebook.com/"+link;
			}
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(link));
			startActivity(i);
		}
	};
	private final View.OnClickListener validatePhoneClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Validation is offered only when a phone exists and is not yet confirmed, so a
			// confirmed number never reopens the SMS flow.
			if (model == null || model.phone_confirmed || model.phone == null || model.phone.isEmpty())
			{
				return;
			}
			Intent i = new Intent(getContext(), SmsValidationActivity.class);
			i.putExtra("phone", model.phone);
			// The scene transition runs from the host activity, and the result returns to this
			// fragment through startActivityForResult.
			ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());
			startActivityForResult(i, REQUEST_SMS_CODE, options.toBundle());
		}
	};
	/**
	 * OnclickListener que permite llamar al telefono
	 */
	private final View.OnClickListener callPhoneClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (model == null || model.phone == null || model.phone.isEmpty())
			{
				return;
			}
			String phone = model.phone;
			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
			startActivity(callIntent);
		}
	};
	private final View.OnClickListener validateEmailClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A confirmed email or an in-flight request makes the tap do nothing.
			if (model == null || model.email_confirmed || isRunning)
			{
				return;
			}
			isRunning = true;

			// service exists only when option is 5, which is also the only case that installs this
			// listener.
			task = service.sendEmailLink(emailSendedCallBack);
		}
	};

	private final SimpleRollinResponse emailSendedCallBack = new SimpleRollinResponse() {
		@Override
		public void successResponse() {
			// Clearing the flag here allows another link to be requested after success. Failures
			// clear it in responseError.
			isRunning = false;
			mListener.showCustomMessage(getString(R.string.email_sended));
		}
	};

	public static Fragment getInstance() {
		return new ProfileDetailFragment();
	}

	/**
	 * The option is kept in a field, not in arguments. It survives recreation only because
	 * onSaveInstanceState stores it and onCreateView reads it back, so until then a recreated
	 * instance sees the default 5.
	 */
	public static Fragment getInstance(int option) {
		ProfileDetailFragment fragment = new ProfileDetailFragment();
		fragment.option = option;
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		// The host activity must implement MessageHandler, or this cast throws. All user messages
		// in this fragment go through mListener.
		mListener = (MessageHandler) getActivity();
		super.onAttach(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_detail, container, false);

		frgProfRolliLoadingContainer = (LinearLayout) view.findViewById(R.id.frg_prof_rolli_loading_container);
		frgProfRolliLoadingTx = (TextView) view.findViewById(R.id.frg_prof_rolli_loading_tx);
		frgProfRolliLoadingPgr = (ProgressBar) view.findViewById(R.id.frg_prof_rolli_loading_pgr);
		frgProfRolliContainer = (NestedScrollView) view.findViewById(R.id.frg_prof_rolli_container);
		frgProfRolliTieName = (TextInputEditText) view.findViewById(R.id.frg_prof_rolli_tie_name);
		frgProfRolliTieLastname = (TextInputEditText) view.findViewById(R.id.frg_prof_rolli_tie_lastname);
		frgProfRolliTiePhone = (TextInputEditText) view.findViewById(R.id.frg_prof_rolli_tie_phone);
		frgProfRolliTieEmail = (TextInputEditText) view.findViewById(R.id.frg_prof_rolli_tie_email);
		frgProfileTilBirthDate = (TextInputLayout) view.findViewById(R.id.frg_profile_til_birth_date);
		frgProfileIetBirthDate = (TextInputEditText) view.findViewById(R.id.frg_profile_iet_birth_date);
		frgProfRolliFblInterest = (FlexboxLayout) view.findViewById(R.id.frg_prof_rolli_fbl_interest);
		frgProfRolliFblMusic = (FlexboxLayout) view.findViewById(R.id.frg_prof_rolli_fbl_music);
		frgProfRolliTieOccupation = (TextInputEditText) view.findViewById(R.id.frg_prof_rolli_tie_occupation);
		frgProfStarPartnerContainer = (LinearLayout) view.findViewById(R.id.frg_prof_star_partner_container);
		frgProfStarCaptainContainer = (LinearLayout) view.findViewById(R.id.frg_prof_star_captain_container);
		frgProfFacebookProfile = (TextView) view.findViewById(R.id.frg_prof_facebook_profile);

		if (savedInstanceState != null)
		{
			// Restores the option before any option-dependent wiring below.
			option = savedInstanceState.getInt("option");
		}

		//Si es el caso del perfil propio se muestran botones para habilitar el correo y el telefono
		if (option == 5){
			frgProfRolliTiePhone.setOnClickListener(validatePhoneClick);
			frgProfRolliTieEmail.setOnClickListener(validateEmailClick);
			service = new PassenService(this);
		}

		// Star visibility here covers the time before data arrives. fillViewWithModel sets it
		// again, and values outside 1 to 5 leave both containers as the layout defines them.
		if (option == 5)
		{
			frgProfStarPartnerContainer.setVisibility(View.VISIBLE);
			frgProfStarCaptainContainer.setVisibility(View.VISIBLE);
		}
		else if (option == 2 || option == 4)
		{
			frgProfStarCaptainContainer.setVisibility(View.GONE);
			frgProfStarPartnerContainer.setVisibility(View.VISIBLE);
		}
		else if (option == 1 || option == 3){
			frgProfStarCaptainContainer.setVisibility(View.VISIBLE);
			frgProfStarPartnerContainer.setVisibility(View.GONE);
		}

		//Si no es el perfil propio, el telefono permite llamar y se restaura el modelo guardado.
		if (option != 5)
		{
			frgProfRolliTiePhone.setOnClickListener(callPhoneClick);

			// Only other people's profiles are restored from the bundle. The own profile is not
			// saved and must be supplied again through setModel.
			if (savedInstanceState != null && savedInstanceState.getString("rolli", null) != null)
			{
				model = new Gson().fromJson(savedInstanceState.getString("rolli"), Roller.class);
			}
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Covers a model set before the view existed, or restored in onCreateView, since
		// setModel's own fill call does nothing without views.
		if (model != null){
			fillViewWithModel(view);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (option != 5)
		{
			// A null model serializes to the JSON text "null", which Gson reads back as null, so
			// the restore check in onCreateView then finds no model.
			outState.putString("rolli", new Gson().toJson(model));
		}
		outState.putInt("option", option);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		if (task !=null)
		{
			// Cancelling stops the email callback from arriving after the fragment stops, and the
			// flag is reset so the next start can send again.
			task.cancel(true);
		}
		isRunning = false;
		super.onStop();
	}

	/**
	 * Entry point for the loaded profile. It can be called before or after the view exists,
	 * because fillViewWithModel skips when views are unbound.
	 */
	public void setModel(Rolli model) {
		this.model = model;
		fillViewWithModel(getView());
	}

	private void fillViewWithModel(View v) {
		// Views are bound only in onCreateView. A null here means no view yet, and onViewCreated
		// performs the fill later.
		if (frgProfRolliLoadingTx == null){
			return;
		}

		if (model == null)
		{
			// A null model is treated as a failed load: the loading text changes and the spinner
			// hides, but the content stays hidden.
			frgProfRolliLoadingTx.setText(R.string.load_fail);
			frgProfRolliLoadingPgr.setVisibility(View.INVISIBLE);
			return;
		}

		// The link row is tappable only when the profile allows it and has a link. Otherwise it is
		// hidden.
		if (model.show_profile_link && model.profile_link != null && !model.profile_link.isEmpty()){
			frgProfFacebookProfile.setOnClickListener(showProfileLink);
		}
		else{
			frgProfFacebookProfile.setVisibility(View.GONE);
		}

		frgProfRolliLoadingContainer.setVisibility(View.GONE);
		frgProfRolliContainer.setVisibility(View.VISIBLE);
		frgProfRolliTieName.setText(this.model.first_name);
		frgProfRolliTieLastname.setText(this.model.last_name);

		if (option == 5){
			frgProfStarPartnerContainer.setVisibility(View.VISIBLE);
			frgProfStarCaptainContainer.setVisibility(View.VISIBLE);
			setStarts(frgProfStarPartnerContainer, model.score_partner);
			setStarts(frgProfStarCaptainContainer, ((Roller)model).score_captain);
		}
		else if (option == 2 || option == 4){
			frgProfStarPartnerContainer.setVisibility(View.VISIBLE);
			setStarts(frgProfStarPartnerContainer, model.score_partner);
		}
		else if (option == 1 || option == 3){
			frgProfStarCaptainContainer.setVisibility(View.VISIBLE);
			setStarts(frgProfStarCaptainContainer, ((Roller)model).score_captain);
		}

		//Solo se rellenan el celular y el email en el perfil propio y en las opciones 3 y 4
		if (option == 5 || option == 3 || option == 4)
		{
			frgProfRolliTieEmail.setText(this.model.email);
			frgProfRolliTiePhone.setText(this.model.phone);

			// Own profile: the end-side icon of each field shows confirmed or unconfirmed status.
			// The relative API uses start, top, end and bottom, so index 2 is the end slot. Before
			// API 17 the absolute right slot, also index 2, is used.
			if (option == 5){
				if (Build.VERSION.SDK_INT >= 17){
					Drawable[] drawables = frgProfRolliTiePhone.getCompoundDrawablesRelative();
					frgProfRolliTiePhone.setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], ContextCompat.getDrawable(getContext(), model.phone_confirmed? R.drawable.complete : R.drawable.incomplete), drawables[3]);
					drawables = frgProfRolliTieEmail.getCompoundDrawablesRelative();
					frgProfRolliTieEmail.setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], ContextCompat.getDrawable(getContext(), !model.email_confirmed? R.drawable.incomplete : R.drawable.complete), drawables[3]);
				}
				else{
					Drawable[] drawables = frgProfRolliTiePhone.getCompoundDrawables();
					frgProfRolliTiePhone.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], ContextCompat.getDrawable(getContext(), model.phone_confirmed? R.drawable.complete : R.drawable.incomplete), drawables[3]);
					drawables = frgProfRolliTieEmail.getCompoundDrawables();
					frgProfRolliTieEmail.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], ContextCompat.getDrawable(getContext(), !model.email_confirmed? R.drawable.incomplete : R.drawable.complete), drawables[3]);
				}
			}
			else if (model.phone != null && !model.phone.isEmpty()){
				Drawable vectorDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_call_black_36dp);
				DrawableCompat.setTint(DrawableCompat.wrap(vectorDrawable).mutate(), ContextCompat.getColor(getContext(), android.R.color.holo_green_light));
				if (Build.VERSION.SDK_INT >= 17){
					Drawable[] drawables = frgProfRolliTiePhone.getCompoundDrawablesRelative();
					frgProfRolliTiePhone.setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], vectorDrawable, drawables[3]);
				}
				else{
					Drawable[] drawables = frgProfRolliTiePhone.getCompoundDrawables();
					frgProfRolliTiePhone.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], vectorDrawable, drawables[3]);
				}
			}
		}
		else{
			frgProfRolliTieEmail.setVisibility(View.GONE);
			frgProfRolliTiePhone.setVisibility(View.GONE);
		}

		if (option == 5){
			// Shows the stored date with no leading zero on the day and the full month name in the
			// device locale, between Spanish "de" separators. A null date shows a fixed message,
			// and unparseable text shows invalid_birth_date.
			SimpleDateFormat from = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());//Formato en el que vienen las fechas
			SimpleDateFormat to = new SimpleDateFormat("d 'de' MMMM 'de' yyyy", Locale.getDefault());//Formato en el que se muestran las fechas al usuario
			try {
				if (model.birth_date != null) {
					frgProfileIetBirthDate.setText(to.format(from.parse(model.birth_date)));
				}
				else{
					frgProfileIetBirthDate.setText("No hay fecha de nacimiento");
				}
			} catch (ParseException e) {
				frgProfileIetBirthDate.setText(R.string.invalid_birth_date);
				e.printStackTrace();
			}
		}
		else{
			// Other profiles see an age instead of a birth date. A date after today makes getAge
			// throw IllegalArgumentException, which this method does not catch.
			frgProfileTilBirthDate.setHint(getString(R.string.age));
			frgProfileIetBirthDate.setText(String.valueOf(getAge(model.birth_date)));
		}

		if (option == 5 || option == 3 || option == 4)
		{
			frgProfRolliTieOccupation.setText(this.model.occupation);
		}
		else{
			// This looks the view up through getView() rather than the v parameter, which this
			// method never reads.
			getView().findViewById(R.id.frg_profile_til_occupation).setVisibility(View.GONE);
		}

		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		// Each list is rebuilt from scratch, so filling again replaces the tags instead of adding
		// more.
		fillWithTags(layoutInflater, model.interests, frgProfRolliFblInterest, R.layout.item_interest_tag);
		fillWithTags(layoutInflater, model.musicStyles, frgProfRolliFblMusic, R.layout.item_music_tag);
	}

	/**
	 * Child 0 of the container is skipped, and children 1 to 5 are the stars. Rounding the score
	 * sets the filled count. A fraction between 0.3 and 0.7 turns one star into a half star. For
	 * example, 3.4 gives full 3 and fraction 0.4, so child 4 becomes half. Likewise 3.6 rounds to
	 * 4 with fraction 0.6, and child 4, just filled, becomes half, so both show three and a half
	 * stars.
	 */
	void setStarts(LinearLayout container, float score){
		int full = Math.round(score);
		float half = score - ((int) score);

		for (int i = 0; i<5; i++){
			((ImageView) container.getChildAt(i+1)).setImageResource(i+1<=full? R.drawable.red_star_filled : R.drawable.black_star_empty);
		}

		//Grosor de 0.3 a 0.7 se considera media estrella.
		if (half > 0.3 && half < 0.7){
			((ImageView) container.getChildAt(half<0.5? full+1 : full)).setImageResource(R.drawable.red_star_medium);
		}
	}

	/**
	 * A null or empty list still shows one "none" chip, so the section is never blank.
	 */
	private void fillWithTags(LayoutInflater layoutInflater, List<String> stringList, FlexboxLayout fbl, int layout) {
		fbl.removeAllViews();

		if (stringList == null || stringList.isEmpty())
		{
			addTag(layoutInflater, layout, fbl, getString(R.string.none));
			return;
		}

		for (String str : stringList) {
			addTag(layoutInflater, layout, fbl, str);
		}
	}

	private void addTag(LayoutInflater layoutInflater, int resource, FlexboxLayout flexboxLayout, String text) {
		// The parent is passed so the chip gets FlexboxLayout layout params, but it is not
		// attached until addView.
		TextView tx = (TextView) layoutInflater.inflate(resource, flexboxLayout, false);
		tx.setText(text);
		flexboxLayout.addView(tx);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every SMS request result is handled here and never passed to super. Only RESULT_OK marks
		// the phone confirmed and switches the end icon to complete, and cancellation changes
		// nothing.
		if (requestCode == REQUEST_SMS_CODE){
			if (resultCode == Activity.RESULT_OK){
				mListener.showCustomMessage(getString(R.string.phone_validate_success));
				if (model != null){
					model.phone_confirmed = true;
				}
				if (Build.VERSION.SDK_INT >= 17){
					Drawable[] drawables = frgProfRolliTiePhone.getCompoundDrawablesRelative();
					frgProfRolliTiePhone.setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], ContextCompat.getDrawable(getContext(), R.drawable.complete), drawables[3]);
				}
				else{
					Drawable[] drawables = frgProfRolliTiePhone.getCompoundDrawables();
					frgProfRolliTiePhone.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], ContextCompat.getDrawable(getContext(), R.drawable.complete), drawables[3]);
				}
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public String getTitle() {
		// The title comes from the app-wide context held by AppState, not from this fragment's
		// context.
		return AppState.getInstance().getApplicationContext().getString(R.string.personal_information);
	}

	@Override
	public void responseError(String string, Object error) {
		// Resetting the flag after a failure lets the user ask for the email link again.
		isRunning = false;
		mListener.showCustomMessage(DebugUtils.parseError(string, error));
	}

	/**
	 * The age is whole years since the given date: the difference of years, minus one if the
	 * birthday hasn't come yet this year. For a birth year 20 years back with the month after the
	 * current one, it returns 20 - 1 = 19.
	 */
	private int getAge(String dob_string){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Date date = null;
		int age = 0;
		try {
			// A date that is missing or cannot be parsed leaves the age at 0.
			if (dob_string == null){
				return age;
			}
			date = sdf.parse(dob_string);
			//fecha actual
			Calendar currentDate = Calendar.getInstance();

			//Fecha de nacimiento
			Calendar birthDate = Calendar.getInstance();
			birthDate.setTime(date);
			// Future dates raise an exception that the ParseException handler below does not
			// catch, so it reaches the caller.
			if(birthDate.after(currentDate)){
				throw new IllegalArgumentException("Can't be born in the future");
			}

			age = currentDate.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);

			// Month is compared first, then day within the same month. A birthday falling today
			// counts as reached and gives no decrement.
			if ((birthDate.get(Calendar.MONTH) > currentDate.get(Calendar.MONTH))||
					(birthDate.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH) && (birthDate.get(Calendar.DATE) > currentDate.get(Calendar.DATE)))){
				age--;
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return age;
	}
}
