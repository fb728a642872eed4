// Stand-in for ElasticButton (com.skydoves.elasticviews): a button that shrinks and springs back when clicked.
package com.skydoves.elasticviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ElasticButton extends Button {

    public ElasticButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        animate().scaleX(0.9f).scaleY(0.9f).setDuration(80)
                .withEndAction(() -> animate().scaleX(1f).scaleY(1f).setDuration(80));
        return super.performClick();
    }
}
