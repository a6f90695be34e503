// Stand-in for the ChatKit library (not served): a text field with a send button that hands the text to a listener.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class MessageInput extends LinearLayout {
    private final EditText messageInput;
    private final Button messageSendButton;
    private InputListener inputListener;

    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        messageInput = new EditText(context);
        messageInput.setHint("Mensaje");
        messageInput.setMaxLines(4);
        addView(messageInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        messageSendButton = new Button(context);
        messageSendButton.setText("Enviar");
        messageSendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        addView(messageSendButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    /**
     * Disabling the input also disables typing and sending.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        messageInput.setEnabled(enabled);
        messageSendButton.setEnabled(enabled);
    }

    /**
     * The text is cleared only when the listener accepts it.
     */
    private void submit() {
        if (inputListener != null && inputListener.onSubmit(messageInput.getText())) {
            messageInput.setText("");
        }
    }

    public interface InputListener {
        /**
         * @return true when the input was taken, so the field is cleared.
         */
        boolean onSubmit(CharSequence input);
    }
}
