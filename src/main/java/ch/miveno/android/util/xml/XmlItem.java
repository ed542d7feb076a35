package ch.miveno.android.util.xml;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An object GenericXmlInflater makes from an element: made with its no-argument constructor, then
 * given the element's attributes.
 */
public interface XmlItem {
    void init(Context context, AttributeSet attributeSet);
}
