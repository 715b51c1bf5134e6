package com.renrilor.south.florida.mobile.campuslife.feedview.internals;

/**
 * Gives the label of the button that opens a notification's resource.
 */
public interface ActionLabelResolver {

    /**
     * @param resourceType the notification's action code, e.g. "an" or "dr"
     * @return the button label for that kind of resource
     */
    String getLabel(String resourceType);
}
