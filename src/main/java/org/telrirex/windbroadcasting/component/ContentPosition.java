/*
 * Represents one playback position inside a station's content as an SUnitItem id plus a sub-order,
 * which can travel as the string "id,order". The position can step to its neighbour, read the
 * title, subtitle, image and audio URL of what it points at, and log an open of that content.
 * Every read goes through resolveObject, which asks SUnitItem for the deepest object at this
 * position and caches it. Stepping never changes this instance; seek reads the current SUnitItem's
 * type and returns a new ContentPosition, or null.
 */
package org.telrirex.windbroadcasting.component;

import io.realm.Realm;
import io.realm.RealmObject;

import org.telrirex.windbroadcasting.database.Item;
import org.telrirex.windbroadcasting.database.SUnit;
import org.telrirex.windbroadcasting.database.SUnitItem;
import org.telrirex.windbroadcasting.database.Station;
import org.telrirex.windbroadcasting.util.AppHelper;
import org.telrirex.windbroadcasting.util.LogUtil;

/**
 * 用于表示在站点中的位置
 */
public final class ContentPosition {
//<SUnitItem本身的ID>,<Item的顺序，从0计>

	private long itemId;
	/**
	 * Slide index for slide items, counted from 0, capped by Station.getMaxOrder for station
	 * slides; post and audio items use 0.
	 */
	private int order;

	public ContentPosition(long itemId, int order) {
		this.itemId = itemId;
		this.order = order;
	}

	/**
	 * Parses the form written by encode: "42,3" gives itemId 42 and order 3. Any other number of
	 * parts leaves both fields at 0, so isValid returns false. A part that is not a number throws
	 * NumberFormatException.
	 */
	public ContentPosition(String posStr) {
		String[] posAry = posStr.split(",");
		if (posAry.length == 2) {
			this.itemId = Long.parseLong(posAry[0]);
			this.order = Integer.parseInt(posAry[1]);
		}
	}

	public static String encode(long soItemId, int imgOrder) {
		return soItemId + "," + imgOrder;
	}

	/**
	 * itemId and order are set only in the constructors, so the cached object always matches this
	 * position.
	 */
	private RealmObject cachedObject;

	/**
	 * 获取当前元素的对象
	 */
	private RealmObject resolveObject(Realm realm) {
		if (cachedObject == null) {
			cachedObject = SUnitItem.getDeepestObject(realm, itemId, order);
		}
		return cachedObject;
	}

	/**
	 * With an l2h-ordered SUnit, next passes forward=false, which makes seek raise the order.
	 * previous passes the opposite flag.
	 */
	public ContentPosition next(Realm realm) {
		boolean l2h = SUnitItem.findSingleSUnitItem(realm, itemId).getSunit().isOrder_l2h();
		return seek(realm, !l2h);
	}

	public boolean isValid() {
		return itemId > 0 && order >= 0;
	}

	public ContentPosition previous(Realm realm) {
		boolean l2h = SUnitItem.findSingleSUnitItem(realm, itemId).getSunit().isOrder_l2h();
		return seek(realm, l2h);
	}

	/**
	 * forward=true lowers the order and forward=false raises it. Returns null when the type is
	 * unsupported or a neighbour lookup yields null.
	 */
	private ContentPosition seek(Realm realm, boolean forward) {
		SUnitItem currentSOI = SUnitItem.findSingleSUnitItem(realm, this.itemId);
		String type = currentSOI.getItem().getType();

		SUnitItem nextSOI;
		switch (type) {
			case "slide-normal":
			case "slide-station":
				// 滑动图片，先前后滚，再移动下一节点。「站点」类型的滑动的数量是固定的
				int delta = 1;
				// A step of ±1 within the slides. With order 0 and forward true this gives -1, so
				// control leaves this item for the neighbouring SUnitItem.
				int nextOrder = this.order + (forward ? -1 : +1) * delta;
				// SUnitItem的Order从1起始，而SlideItem从0起始
				int maxOrder = type.equals("slide-station") ? Station.getMaxOrder(realm) : (currentSOI.getItem().getSlide_items().size() - 1);
				if (nextOrder < 0 || nextOrder > maxOrder) {
					if (nextOrder < 0) {
						if (currentSOI.getOrder() != 1) {
							// Neighbouring SUnitItems are looked up two order values apart. From
							// order 5 this looks up 3; from order 1 it wraps to the last active
							// content item.
							nextSOI = SUnitItem.findSingleSUnitItem(realm, currentSOI.getSunit(), currentSOI.getOrder() - 2);
						} else {//wrap around to the last active item of the current SUnit.
							nextSOI = SUnitItem.findLastActiveContentSUnitItem(realm, currentSOI.getSunit());
						}
					} else {
						nextSOI = SUnitItem.findSingleSUnitItem(realm, currentSOI.getSunit(), currentSOI.getOrder() + 2);
						if (nextSOI == null) {//reached last item of current SUnit, back to the first one.
							nextSOI = SUnitItem.findSingleSUnitItem(realm, currentSOI.getSunit(), 1);
						}
					}
				} else {
					return new ContentPosition(this.itemId, nextOrder);
				}
				break;

			case "post":
			case "itemaudio"://到'后期'就直接至下一个，跳过其它滑动状态。
				delta = 2;
				// Post and audio items step over the whole SUnitItem at once, using its order
				// rather than this.order. From order 3 going forward this gives 1; from order 1 it
				// gives -1, which wraps to the last active item.
				nextOrder = currentSOI.getOrder() + (forward ? -1 : +1) * delta;
				if (nextOrder < 1) {
					nextSOI = SUnitItem.findLastActiveContentSUnitItem(realm, currentSOI.getSunit());
				} else {
					nextSOI = SUnitItem.findSingleSUnitItem(realm, currentSOI.getSunit(), nextOrder);
					if (nextSOI == null) {//reached last item of current SUnit, back to the first one.
						nextSOI = SUnitItem.findSingleSUnitItem(realm, currentSOI.getSunit(), 1);
					}
				}
				break;

			default:
				LogUtil.error("ContentTag", LogUtil.LogModule.LM_REALM, "Unsupported type for neighbour next: 16843169");
				nextSOI = null;
		}
		// Going forward enters the neighbour at its last slide, so stepping back through a slide
		// set visits its images in reverse. Going backward always enters at slide 0.
		if (nextSOI != null) {
			if (forward) {
				switch (nextSOI.getItem().getType()) {
					case "post":
					case "itemaudio":
						return new ContentPosition(nextSOI.getId(), 0);
					case "slide-normal":
						return new ContentPosition(nextSOI.getId(), nextSOI.getItem().getSlide_items().size() - 1);
					case "slide-station":
						return new ContentPosition(nextSOI.getId(), Station.getMaxOrder(realm));
					default:
						return new ContentPosition(nextSOI.getId(), 0);
				}
			} else {
				return new ContentPosition(nextSOI.getId(), 0);
			}
		}
		return null;
	}

	/**
	 * This and the other getters return null when the resolved object is neither an Item nor a
	 * Station.
	 */
	public String getAudioUrl(Realm realm) {
		RealmObject o = resolveObject(realm);
		if (o != null) {
			if (o instanceof Item) {
				return ((Item) o).getAdaptiveMp3();
			} else if (o instanceof Station) {
				return ((Station) o).getAdaptiveUrl();
			}
		}
		return null;
	}

	public String getTitle(Realm realm) {
		RealmObject o = resolveObject(realm);
		if (o != null) {
			if (o instanceof Item) {
				return ((Item) o).getAdaptiveTitle();
			} else if (o instanceof Station) {
				return ((Station) o).getAdaptiveTitle();
			}
		}
		return null;
	}

	public String getSubtitle(Realm realm) {
		RealmObject o = resolveObject(realm);
		if (o != null) {
			if (o instanceof Item) {
				return ((Item) o).getAdaptiveHosts();
			} else if (o instanceof Station) {
				Station sta = (Station) o;
				return sta.getAdaptiveCountry() + " ･" + sta.getAdaptiveCity();
			}
		}
		return null;
	}

	public String getImageUrl(Realm realm) {
		RealmObject o = resolveObject(realm);
		if (o != null) {
			if (o instanceof Item) {
				return ((Item) o).getImg0();
			} else if (o instanceof Station) {
				return ((Station) o).getImg0();
			}
		}
		return null;
	}

	/**
	 * Item opens are logged through trackItem for audio and posts; interaction items log nothing.
	 * A Station is logged as radio with SUnit id 0 and the title of the item behind this
	 * SUnitItem.
	 */
	public void open(Realm realm) {
		RealmObject o = resolveObject(realm);
		if (o != null) {
			if (o instanceof Item) {
				Item item = (Item) o;
				String type = item.getType();
				switch (type) {
					case "itemaudio":
						trackItem(realm, item, AppHelper.ActivityType.ACT_AUDIO);
						break;

					case "post":
						trackItem(realm, item, AppHelper.ActivityType.ACT_NEWS);
						break;

					case "interaction":
						break;
				}
			} else if (o instanceof Station) {
				Station sta = (Station) o;
				SUnitItem su = SUnitItem.findSingleSUnitItem(realm, this.itemId);
				AppHelper.logContent(AppHelper.ActivityType.ACT_RADIO, sta.getSid(), sta.getTitle(), 0, su.getItem().getTitle());
			}
		}
	}

	/**
	 * getSohunit holds one or more comma-separated SUnit ids. A single id is used directly. With
	 * several ids, the first whose SUnit path contains the current SUnit's sid is chosen. Nothing
	 * is logged when no id matches or when the SUnit cannot be found.
	 */
	private void trackItem(Realm realm, Item item, AppHelper.ActivityType activityType) {
		Integer sunitId = null;

		String sohunit = item.getSohunit();
		String[] sunitIdAry = sohunit.split(",");

		if (sunitIdAry.length == 1) {
			sunitId = Integer.parseInt(sunitIdAry[0]);
		} else {
			int currentSSId = SUnitItem.findSingleSUnitItem(realm, this.itemId).getSunit().getSid();
			for (int i = 0; i < sunitIdAry.length; i++) {
				int tmpSunitId = Integer.parseInt(sunitIdAry[i]);
				SUnit sunit = SUnit.findSingleSUnit(realm, tmpSunitId, false);
				if (sunit != null) {
					String path = sunit.getPath();
					// For example, with sohunit "12,34", current sid 7 and SUnit 34 having path
					// "-3-7-", the id 34 is chosen. The dashes keep sid 7 from matching inside
					// "-17-".
					if (path != null && path.contains("-" + currentSSId + "-")) {
						sunitId = tmpSunitId;
						break;
					}
				}
			}
		}

		if (sunitId != null) {
			SUnit sunit = SUnit.findSingleSUnit(realm, sunitId, false);
			if (sunit != null) {
				AppHelper.logContent(activityType, item.getSid(), item.getTitle(), sunitId, sunit.getTitle());
			}
		}
	}
}
