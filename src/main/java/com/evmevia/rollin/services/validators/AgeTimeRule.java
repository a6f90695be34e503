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
            // Age as an offset from the epoch: 1970 minus the year of (birth - now)
            cal.setTimeInMillis(date.getTime() - cal.getTimeInMillis());
            // Example: a birth date about 20 years ago gives an offset near minus 20 years. That
            // lands in 1950, and 1970 - 1950 = 20.
            return 1970 - cal.get(Calendar.YEAR) >= mRuleAnnotation.minAge();
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }
}
