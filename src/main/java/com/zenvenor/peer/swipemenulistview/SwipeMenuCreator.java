package com.zenvenor.peer.swipemenulistview;

/**
 * 
 * SwipeMenu creator. It can be used to add MenuItems
 * 
 */
public interface SwipeMenuCreator {

    /**
     * Implementations add MenuItems to the menu passed in.
     */
    void create(SwipeMenu menu);

}
