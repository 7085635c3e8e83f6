package com.oblerix.gambaranhati.miraputri;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Implements a check-box preference class that allows wrapping the title text.
 *
 */
public class CustomCheckboxPreference extends CheckBoxPreference
{
        /**
         * Instantiates a new Custom checkbox preference.
         *
         * @param context the context
         * @param attrs the attrs
         * @param defStyleAttr the def style attribute
         * @param defStyleRes the def style resource
         */
        public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
        {
                super(context, attrs, defStyleAttr, defStyleRes);
        }

        /**
         * Instantiates a new Custom checkbox preference.
         *
         * @param context the context
         * @param attrs the attrs
         * @param defStyle the def style
         */
        public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle)
        {
                super(context, attrs, defStyle);
        }

        /**
         * Instantiates a new Custom checkbox preference.
         *
         * @param context the context
         * @param attrs the attrs
         */
        public CustomCheckboxPreference(Context context, AttributeSet attrs)
        {
                super(context, attrs);
        }

        /**
         * Instantiates a new Custom checkbox preference.
         *
         * @param context the context
         */
        public CustomCheckboxPreference(Context context)
        {
                super(context);
        }

        /**
         * setSingleLine(false) lets a long title wrap. Holders are reused across bindings, so the
         * flag is set again on every bind. Declaring the method final keeps subclasses from
         * dropping the flag.
         */
        @Override
        public final void onBindViewHolder(PreferenceViewHolder holder)
        {
                // Perform the base class method
                super.onBindViewHolder(holder);

                // Get the title text view and set the single line flag to false
                TextView textView = (TextView)holder.findViewById(android.R.id.title);
                // A custom layout may lack android.R.id.title; in that case the title keeps its
                // default line setting.
                if (textView != null)
                {
                        textView.setSingleLine(false);
                }
        }
}
