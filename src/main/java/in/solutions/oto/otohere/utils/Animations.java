/*
 * Singleton that loads four slide animations from resources once and slides a view in or out from
 * the top or the bottom. Instance(Context) builds the instance on its first call, and Instance()
 * only returns it, so it is null until that happens. The timed overloads set durations on the
 * shared Animation objects, and these durations remain for later calls that pass no speed.
 */
package in.solutions.oto.otohere.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import in.solutions.oto.otohere.R;

public final class Animations {

    private Animation SlideInTop;
    private Animation SlideOutTop;
    private Animation SlideInDown;
    private Animation SlideOutDown;
    /**
     * -1 means "leave durations as they are". It holds another value only while a timed overload
     * runs.
     */
    private long speed = -1;

    private static Animations instance;

    private Animations(Context context) {
        SlideInTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top);
        SlideOutTop = AnimationUtils.loadAnimation(context, R.anim.slide_out_top);

        SlideInDown = AnimationUtils.loadAnimation(context, R.anim.slide_in_down);
        SlideOutDown = AnimationUtils.loadAnimation(context, R.anim.slide_out_down);

    }

    /**
     * Passes speed through the field and not as a parameter, then restores -1. The durations it
     * set stay on the animations afterwards.
     */
    public void ShowView(View view, SLIDE side, long speed) {
        this.speed = speed;
        ShowView(view, side);
        this.speed = -1;
    }

    public void HideView(View view, SLIDE side, long speed) {
        this.speed = speed;
        HideView(view, side);
        this.speed = -1;
    }

    public void ShowView(View view, SLIDE side) {
        // Both slide-in animations get the duration, whichever side is used.
        if (speed >= 0) {
            SlideInDown.setDuration(speed);
            SlideInTop.setDuration(speed);
        }
        view.setVisibility(View.VISIBLE);
        // Any side other than TOP uses the Down animation.
        view.startAnimation(side == SLIDE.TOP ? SlideInTop : SlideInDown);
    }

    /**
     * Visibility becomes GONE in the same call that starts the slide-out.
     */
    public void HideView(View view, SLIDE side) {
        if (speed >= 0) {
            SlideOutDown.setDuration(speed);
            SlideOutTop.setDuration(speed);
        }
        view.startAnimation(side == SLIDE.TOP ? SlideOutTop : SlideOutDown);
        view.setVisibility(View.GONE);
    }

    /**
     * The context is used only on the first call, and later calls return the existing instance
     * whatever context they pass.
     */
    public static Animations Instance(Context context) {
        if (instance == null) {
            instance = new Animations(context);
            return instance;
        } else return instance;
    }

    public static Animations Instance() {
        return instance;
    }

    public static enum SLIDE {TOP, BOTTOM}

}
