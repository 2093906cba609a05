/*
 * Persists banner data for the app in a private SharedPreferences file: one splash banner and one
 * list of banners, each stored as a string made by ObjectSerializer. Readers deserialize on every
 * call and fall back to null or an empty list, so a corrupt entry never raises. Writers serialize
 * and commit synchronously. The menu and market getters and removeBanner all go through
 * getBanners, and removeBanner writes the filtered list back with setBanners.
 */
package ru.prirelix.srv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import ru.prirelix.api.domain.Banner;
import ru.prirelix.api.response.TakeOffResponse;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.ObjectSerializer;
import ru.prirelix.util.StringUtils;

public class BannerService {
	private Context context;
	private SharedPreferences preferences;
	
	public BannerService (Context context) {
		this.context = context;
		preferences = context.getSharedPreferences("banner.preferences", Context.MODE_PRIVATE);		
	}
	
	/**
	 * Only a non-null splash replaces the stored one; a response without a splash leaves the
	 * previous splash in place.
	 */
	public void handleTakeOffResponse (TakeOffResponse response) {		
		if (response.getSplash() != null) {
			try {
				setSplash(response.getSplash());
			} catch (Exception e) {
				LogUtils.e(BannerService.class.getName(), e);
			}
		}
	}
	
	public Banner getSplash() {
		String s = preferences.getString("splash", "");		
		Banner b;
		
		if (StringUtils.isEmpty(s)) {
			b = null;
		} else {
			try {				
				b = (Banner) ObjectSerializer.deserialize(s);
			} catch (Exception e) {
				b = null;
				LogUtils.e(BannerService.class.getName(), e);
			}
		}
		
		return b;
	}
	
	/**
	 * If serialization fails nothing is put, so the commit keeps the earlier splash value.
	 */
	public void setSplash(Banner splash) {
		SharedPreferences.Editor editor = preferences.edit();
		
		try {
			editor.putString("splash", ObjectSerializer.serialize(splash));
		} catch (Exception e) {
			LogUtils.e(BannerService.class.getName(), e);
		}
		
		editor.commit();
	}
	
	public List<Banner> getMenuBanners ( ) {
		List<Banner> llb = new ArrayList<Banner>();
		
		for (Banner b : getBanners()) {
			if ("main".equals(b.getSection())) {
				llb.add(b);
			}
		}
		
		return llb;
	}
	
	
	public List<Banner> getMarketBanners ( ) {
		List<Banner> llb = new ArrayList<Banner>();
		
		for (Banner b : getBanners()) {
			if ("robotmarket".equals(b.getSection())) {
				llb.add(b);
			}
		}
		
		return llb;
	}
	
	/**
	 * Rewrites the stored list, keeping every banner whose id differs from the given one's;
	 * removing an id that is absent rewrites the same list.
	 */
	public void removeBanner (Banner banner) {
		List<Banner> llb = new ArrayList<Banner>();
		
		for (Banner b : getBanners()) {
			if (b.getId() != banner.getId()) {
				llb.add(b);
			}
		}
		
		setBanners(llb);
	}
	
	/**
	 * A missing or empty value, or one that fails to deserialize, gives an empty list.
	 */
	@SuppressWarnings("unchecked")
	public List<Banner> getBanners() {
		String s = preferences.getString("banners", "");		
		List<Banner> l;
		
		if (StringUtils.isEmpty(s)) {
			l = new ArrayList<Banner>();
		} else {
			try {				
				l = (List<Banner>) ObjectSerializer.deserialize(s);
			} catch (Exception e) {
				l = new ArrayList<Banner>();
				LogUtils.e(BannerService.class.getName(), e);
			}
		}
		
		return l;
	}

	public void setBanners(List<Banner> banners) {
		SharedPreferences.Editor editor = preferences.edit();
		
		// Copies into an ArrayList so the serialized object is always that concrete type, whatever
		// List implementation the caller passed.
		ArrayList<Banner> l = new ArrayList<Banner>();
		l.addAll(banners);
		
		try {
			editor.putString("banners", ObjectSerializer.serialize(l));
		} catch (Exception e) {
			LogUtils.e(BannerService.class.getName(), e);
		}
		
		editor.commit();
	}	
}
