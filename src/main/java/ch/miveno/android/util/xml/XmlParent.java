package ch.miveno.android.util.xml;

/**
 * An inflated object that takes the objects of its child elements of the given type.
 */
public interface XmlParent<T> {
    void addChild(T child);

    Class<T> getChildrenClass();
}
