package com.evmevia.rollin.services.validators;

import com.mobsandgeeks.saripaar.AnnotationRule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Checks a birth date typed as text against the annotation's minAge.
 */
public class AgeTimeRule extends AnnotationRule<AgeTime, String> {
    protected AgeTimeRule(AgeTime ageTime) {
        super(ageTime);
    }

    @Override
    public boolean isValid(String charSequence) {
        try {
            // Month names are parsed in the device's default locale, so the same text can fail to
            // parse on a device set to another language.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", Locale.getDefault());
            Date date = dateFormat.parse(charSequence);
            Calendar cal = Calendar.getInstance();
            // The date on which the minimum age is reached: birth date plus minAge years
            cal.setTime(date);
            cal.add(Calendar.YEAR, mRuleAnnotation.minAge());
            // Valid once that date is today or already past.
            return !cal.after(Calendar.getInstance());
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }
}
