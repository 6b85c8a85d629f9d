/*
 * Animatable float property that applies one alpha value to all direct children of a view group
 * and keeps that value in a view tag so it can be read back. Reads return 1 until a value has been
 * set.
 */
package app.anim;

import android.util.Property;
import android.view.View;
import android.view.ViewGroup;

import app.view.ViewTags;

public class ChildrenAlphaProperty extends Property<ViewGroup, Float> {
    public static final Property<ViewGroup, Float> CHILDREN_ALPHA = new ChildrenAlphaProperty("childrenAlpha");

    private ChildrenAlphaProperty(String name) {
        super(Float.class, name);
    }

    @Override
    public Float get(ViewGroup object) {
        Float v = (Float) object.getTag(ViewTags.childrenAlphaTag);
        if (v != null)
            return v;
        else
            return 1f;
    }

    @Override
    public void set(ViewGroup object, Float value) {
        // Unboxing makes a null value throw here. Children added after this call keep their own
        // alpha.
        float alpha = value;
        object.setTag(ViewTags.childrenAlphaTag, alpha);
        int childCount = object.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = object.getChildAt(i);
            child.setAlpha(alpha);
        }
    }
}
