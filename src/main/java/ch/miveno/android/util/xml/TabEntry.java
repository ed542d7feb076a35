/*
 * GenericXmlInflater makes an empty entry with the no-argument constructor, then init fills both
 * fields from the element's attributes through the TabEntry styleable. The two-argument
 * constructor builds an entry in code without any XML.
 */
package ch.miveno.android.util.xml;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import ch.miveno.android.R;

/**
 * One tab of a tab screen: its title and the class name of the fragment it shows.
 */
public class TabEntry implements XmlItem {
    private String text;
    private String fragmentClassName;

    public TabEntry() {
    }

    public TabEntry(String text, String fragmentClassName) {
        this.text = text;
        this.fragmentClassName = fragmentClassName;
    }

    @Override
    public void init(Context context, AttributeSet attributeSet) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.TabEntry);
        text = typedArray.getString(R.styleable.TabEntry_tabText);
        fragmentClassName = typedArray.getString(R.styleable.TabEntry_tabFragment);
        // Recycled once both strings are read. An attribute absent from the element leaves its
        // field null.
        typedArray.recycle();
    }

    public String getText() {
        return text;
    }

    public String getFragmentClassName() {
        return fragmentClassName;
    }
}
