/*
 * Compound view that inflates a label, an icon and a colored box into itself, fills them from XML
 * attributes when these are given, and offers setters to change each one later. Every constructor
 * calls init, which also caches the three child views that the setters rely on.
 */
package in.lorverex.imagesearchkeyboard.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.lorverex.imagesearchkeyboard.R;

public class CustomButton extends LinearLayout {

    private TextView label;
    private AppCompatImageView icon;
    private LinearLayout colorBox;

    public CustomButton(Context context) {
        super(context);
        init(null);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context.obtainStyledAttributes(attrs, R.styleable.CustomButton, 0, 0));
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context.obtainStyledAttributes(attrs, R.styleable.CustomButton, 0, 0));
    }

    /**
     * With attributes, an unset label gives null text, an unset icon gives ic_happy_white and an
     * unset box color gives black; the TypedArray is recycled before inflation and is not read
     * afterwards.
     */
    private void init(TypedArray typedArray) {
        if (typedArray != null) {
            String labelText = typedArray.getString(R.styleable.CustomButton_cbLabel);
            int iconSrc = typedArray.getResourceId(R.styleable.CustomButton_cbIcon, R.drawable.ic_happy_white);
            int boxColor = typedArray.getColor(R.styleable.CustomButton_cbBoxColor, Color.BLACK);
            typedArray.recycle();
            // Inflating with this as root attaches the layout to this view and returns this, so
            // view.findViewById searches the same tree as findViewById.
            View view = inflate(getContext(), R.layout.custom_button_layout, this);
            label = view.findViewById(R.id.tvTextButton);
            icon = view.findViewById(R.id.ivIconButton);
            colorBox = view.findViewById(R.id.llBgColor);
            label.setText(labelText);
            icon.setImageResource(iconSrc);
            colorBox.setBackgroundColor(boxColor);
        } else {
            inflate(getContext(), R.layout.custom_button_layout, this);
            label = findViewById(R.id.tvTextButton);
            icon = findViewById(R.id.ivIconButton);
            colorBox = findViewById(R.id.llBgColor);
        }
    }

    public void setBoxColor(int color) {
        colorBox.setBackgroundColor(color);
    }

    public void setIconImage(int drawableId) {
        icon.setImageResource(drawableId);
    }

    public void setText(String labelText) {
        label.setText(labelText);
    }

}
