package ru.prirelix.api.domain;

import java.io.Serializable;

import ru.prirelix.enu.BannerAction;

/**
 * Promo banner bound by Gson with snake_case naming: imageUrl is image_url, objectId is object_id.
 * Stored in preferences by Java serialization.
 */
public class Banner implements Serializable {
	private int id;
	/**
	 * Where the banner is shown: "main" (side menu) or "robotmarket".
	 */
	private String section;
	private String imageUrl;
	private String url;
	private int objectId;
	/**
	 * Label of a BannerAction; kept as text because the labels are lower case.
	 */
	private String action;

	public int getId() {
		return id;
	}

	public String getSection() {
		return section;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getUrl() {
		return url;
	}

	public int getObjectId() {
		return objectId;
	}

	public BannerAction getBannerAction() {
		return BannerAction.getByLabel(action);
	}
}
