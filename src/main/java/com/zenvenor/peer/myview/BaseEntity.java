/*
 * Holds one public SlideView reference with a plain getter and setter.
 */
package com.zenvenor.peer.myview;

public class BaseEntity {
	public SlideView slideView;

	public SlideView getSlideView() {
		return slideView;
	}

	public void setSlideView(SlideView slideView) {
		this.slideView = slideView;
	}
}
