/*
 * Combines several ViewHolderFactory instances into one by asking each, in constructor order, for
 * a holder and returning the first non-null result, or null when none handles the view type.
 */
package com.renrilor.south.florida.mobile.campuslife.common;

import android.view.ViewGroup;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ViewHolderFactory;

import java.util.Arrays;
import java.util.List;

public class AdapterFactory implements ViewHolderFactory {

	List<ViewHolderFactory> factories;
	
	public AdapterFactory(ViewHolderFactory... factories) {
		this.factories = Arrays.asList(factories);
	}

	@Override
	public BaseViewHolder createViewHolder(ViewGroup parent, int viewType) {
		BaseViewHolder holder = null; 
		for(ViewHolderFactory factory : factories) {
			holder = factory.createViewHolder(parent, viewType);
			
			if(holder != null) {
				break;
			}
		}
		
		return holder;
	}
}
