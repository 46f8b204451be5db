/*
 * Backs a list of mission wall entries for a list widget. It keeps its own copy of the entries
 * along with one coin bonus and one icon-provider factory, and every row shares both. setMissions
 * and setCoinsBonus do not notify the list, so callers must call refresh to redraw it. Row views
 * are recycled, and each row keeps its MissionWallItemViewHolder in the view's tag.
 */
package norrolio.gameconsole.views.impl;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import norrolio.common.utils.Ln;
import norrolio.gameconsole.controllers.AbstractMissionWallController;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.services.ImageCache;

public class MissionWallAdapter extends BaseAdapter {

	private Context mContext;
	private List<AbstractMissionWallController.MissionWallEntry> mMissionsList = new ArrayList<AbstractMissionWallController.MissionWallEntry>();
	private MissionIconProviderFactory mMissionIconProviderFactory;
	private int mBonus;
	private LayoutInflater mInflater;

	public MissionWallAdapter(Context context) {
		mContext = context;
		// The context must be an Activity, because the cast throws ClassCastException otherwise.
		mInflater = ((Activity) mContext).getLayoutInflater();
	}

	/**
	 * The entries are copied, so later changes to the caller's collection have no effect here. A
	 * null collection throws at size().
	 */
	public void setMissions(Collection<AbstractMissionWallController.MissionWallEntry> missionsList) {
		Ln.d("adapter: got #%d missions", missionsList.size());
		mMissionsList.clear();
		mMissionsList.addAll(missionsList);
	}

	public void setCoinsBonus(int bonus) {
		// The new bonus only reaches rows when they are next drawn, for example after refresh.
		mBonus = bonus;
	}

	public void refresh() {
		notifyDataSetChanged();
	}
	
	public void setMissionIconProviderFactory(MissionIconProviderFactory missionIconProviderFactory) {
		mMissionIconProviderFactory = missionIconProviderFactory;
	}

	@Override
	public int getCount() {
		return mMissionsList == null ? 0 : mMissionsList.size();
	}

	@Override
	public Object getItem(int position) {
		return mMissionsList == null || mMissionsList.size() == 0 ? null : mMissionsList
				.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row ID is the mission's ID, which hasStableIds promises to be steady for each entry.
		// An empty list gives 0.
		return (mMissionsList == null || mMissionsList.size() == 0) ? 0 : mMissionsList
				.get(position).getMission().getID();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MissionWallItemViewHolder viewHolder;
		if (mMissionsList != null) {
			// A new row is inflated with no parent, and its holder is created once and stored in
			// the tag. A recycled row gets its holder back from getTag, so every convertView must
			// come from this adapter.
			if (convertView == null) {
				convertView = mInflater.inflate(
						mContext.getResources().getIdentifier(
								"mw_custom_row_view", "layout",
								mContext.getPackageName()), null);
				viewHolder = new MissionWallItemViewHolder(mContext,
						convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (MissionWallItemViewHolder) convertView.getTag();
			}
			AbstractMissionWallController.MissionWallEntry entry = mMissionsList.get(position);
			// Each draw asks the factory for a fresh provider for this row's mission. When no
			// factory is set, the holder receives null.
			viewHolder.setMissionWallEntry(entry, mBonus, mMissionIconProviderFactory != null ? mMissionIconProviderFactory.getMissionIconProvider(entry.getMission()) : null);
		}
		return convertView;
	}

	/**
	 * Supplies the image data provider for a mission's icon, and getView calls it once for each
	 * row it draws.
	 */
	public static interface MissionIconProviderFactory {
		public ImageCache.ImageDataProvider getMissionIconProvider(Mission mission);
	}

}
