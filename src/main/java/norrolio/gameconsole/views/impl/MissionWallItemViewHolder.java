/*
 * Binds one mission wall entry to the views of a single grid item. The constructor finds every
 * child view once by resource name, using getIdentifier, and takes an ImageCache from the
 * injector. setMissionWallEntry can then be called again for each entry the item shows. Each call
 * picks the completed or pending look, fills in the title, XP and coin texts, and sets the icon.
 * The icon comes from the shared cache when possible and is otherwise decoded from the provider
 * the caller passes in.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.UUID;

import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.controllers.AbstractMissionWallController;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.services.ImageCache;

/**
 * Provides mission wall item view initialization logic
 */
public class MissionWallItemViewHolder {
    /**
     * Created from a random UUID when the class loads, so mission icons get their own namespace in
     * the image cache, and the key differs on every process start.
     */
    private static final String MISSIONS_TYPE = UUID.randomUUID().toString();

    private View mItemView;
    private Resources mResources;

    private TextView mMissionTitleTextView;
    private TextView mMissionDescriptionTextView;
    private TextView mMissionWallXpValueTextView;
    private ImageView mMissionXpImageView;
    private ImageView mMissionCoinImageView;
    private TextView mMissionWallCoinValueTextView;
    private ImageView mCompletedMissionWallImageView;
    private ImageView mMissionWallImageView;

    private final ImageCache mImageCache;

    /**
     * Throws IllegalArgumentException for a null item view, and needs a non-null context because
     * it reads its resources straight away; all child views are found here, before any binding.
     */
    public MissionWallItemViewHolder(Context context, View missionItemView) {
        if (missionItemView == null) {
            throw new IllegalArgumentException("itemView cannot be null!");
        }
        mItemView = missionItemView;
        mResources = context.getResources();

        // The cache is looked up through the application context's injector, so every holder built
        // here asks the same injector for it.
        mImageCache = MoDi.getInjector(context.getApplicationContext()).getInstance(ImageCache.class);

        initView();
    }


    /**
     * Each name must exist as an id resource in the app's package and as a child in the item
     * layout, because setMissionWallEntry uses every field without a null check.
     */
    private void initView() {
        mMissionTitleTextView = (TextView) mItemView.findViewById(mItemView.getContext().getResources().getIdentifier("MissionTitleTextView", "id",  mItemView.getContext().getPackageName()));

        mMissionDescriptionTextView = (TextView) mItemView.findViewById(mItemView.getContext().getResources().getIdentifier("MissionDescriptionTextView", "id", mItemView.getContext().getPackageName()));
        mMissionWallXpValueTextView = (TextView) mItemView.findViewById(mItemView.getContext().getResources().getIdentifier("MissionWallXpValue", "id", mItemView.getContext().getPackageName()));
        mMissionXpImageView = (ImageView) mItemView.findViewById(mItemView.getContext().getResources().getIdentifier("mission_entity_xp_icon", "id",  mItemView.getContext().getPackageName()));
        mMissionWallCoinValueTextView = (TextView) mItemView.findViewById(mItemView.getContext().getResources().getIdentifier("MissionWallCoinValue", "id",  mItemView.getContext().getPackageName()));
        mMissionCoinImageView = (ImageView) mItemView.findViewById(mItemView.getContext().getResources().getIdentifier("mission_entity_coin_icon", "id",  mItemView.getContext().getPackageName()));
        mCompletedMissionWallImageView = (ImageView) mItemView.findViewById(mItemView.getContext().getResources().getIdentifier("mw_completed_imageView", "id", mItemView.getContext().getPackageName()));
        mMissionWallImageView = (ImageView) mItemView.findViewById(mItemView.getContext().getResources().getIdentifier("MissionWallImageView", "id", mItemView.getContext().getPackageName()));
    }

    /**
     * A null entry throws IllegalArgumentException, and the entry's mission must not be null
     * because it is used without a check. coinsBonus is a percentage that is shown only for
     * pending missions, and iconProvider is decoded only when the cache has no icon for this
     * mission ID.
     */
    public void setMissionWallEntry(AbstractMissionWallController.MissionWallEntry missionWallEntry, int coinsBonus, ImageCache.ImageDataProvider iconProvider) {
        if (missionWallEntry == null) {
            throw new IllegalArgumentException("missionWallEntry cannot be null!");
        }

        Mission mission = missionWallEntry.getMission();

        // The chosen template gets two arguments, the app name and then the mission's before or
        // after description, so both string resources must take two placeholders in that order.
        String installGameOrPlay;
        if (missionWallEntry.isAppInstalled()) {
            installGameOrPlay = mResources.getString(mItemView.getContext().getResources().getIdentifier("play_game_and_mission_desc", "string", mItemView.getContext().getPackageName()));
        } else {
            installGameOrPlay = mResources.getString(mItemView.getContext().getResources().getIdentifier("install_game_and_mission_desc", "string", mItemView.getContext().getPackageName()));
        }

        // Both branches set the same properties on the same views: badge visibility, both icons,
        // the text colours and the description. A holder reused for another mission therefore
        // never keeps the look of the one it showed before.
        if (mission.isCompleted()) {
            mCompletedMissionWallImageView.setVisibility(View.VISIBLE);
            mMissionXpImageView.setImageResource(mItemView.getContext().getResources().getIdentifier("xp_icon_gray", "drawable", mItemView.getContext().getPackageName()));
            mMissionWallXpValueTextView.setTextColor(mResources.getColorStateList(mItemView.getContext().getResources().getIdentifier("mw_item_description_text_color_completed", "drawable", mItemView.getContext().getPackageName())));

            mMissionCoinImageView.setImageResource(mItemView.getContext().getResources().getIdentifier("coin_icon_gray", "drawable", mItemView.getContext().getPackageName()));
            mMissionWallCoinValueTextView.setTextColor(mResources.getColorStateList(mItemView.getContext().getResources().getIdentifier("mw_item_description_text_color_completed", "drawable", mItemView.getContext().getPackageName())));

            // Completed missions use the after description, and pending ones use the before
            // description further down.
            mMissionDescriptionTextView.setText(AndroidUtils.usFormat(installGameOrPlay, missionWallEntry.getAppName(), mission.getAfterDesc()));
            mMissionTitleTextView.setTextColor(mResources.getColorStateList(mItemView.getContext().getResources().getIdentifier("mw_item_text_color_completed", "drawable", mItemView.getContext().getPackageName())));
            mMissionDescriptionTextView.setTextColor(mResources.getColorStateList(mItemView.getContext().getResources().getIdentifier("mw_item_description_text_color_completed", "drawable", mItemView.getContext().getPackageName())));
        } else {
            mCompletedMissionWallImageView.setVisibility(View.GONE);
            mMissionXpImageView.setImageResource(mItemView.getContext().getResources().getIdentifier("xp_icon", "drawable", mItemView.getContext().getPackageName()));
            mMissionWallXpValueTextView.setTextColor(mResources.getColorStateList(mItemView.getContext().getResources().getIdentifier("mw_item_xp_text_color", "drawable", mItemView.getContext().getPackageName())));

            mMissionCoinImageView.setImageResource(mItemView.getContext().getResources().getIdentifier("coin_icon", "drawable", mItemView.getContext().getPackageName()));
            mMissionWallCoinValueTextView.setTextColor(mResources.getColorStateList(mItemView.getContext().getResources().getIdentifier("mw_item_coin_text_color", "drawable", mItemView.getContext().getPackageName())));

            mMissionDescriptionTextView.setText(AndroidUtils.usFormat(installGameOrPlay, missionWallEntry.getAppName(), mission.getBeforeDesc()));
            mMissionTitleTextView.setTextColor(mResources.getColorStateList(mItemView.getContext().getResources().getIdentifier("mw_item_text_color", "drawable", mItemView.getContext().getPackageName())));
            mMissionDescriptionTextView.setTextColor(mResources.getColorStateList(mItemView.getContext().getResources().getIdentifier("mw_item_description_text_color", "drawable", mItemView.getContext().getPackageName())));
        }

        mMissionTitleTextView.setText(mission.getTitle());
        // Formatted with the default locale's grouping, so 12500 XP shows as "12,500" under a US
        // locale.
        mMissionWallXpValueTextView.setText(NumberFormat.getInstance().format(mission.getXp()));

        // With zero coins both coin views are hidden. Otherwise both are set visible again,
        // because an earlier binding of this holder may have hidden them.
        if (mission.getCoins() == 0) {
            mMissionCoinImageView.setVisibility(View.GONE);
            mMissionWallCoinValueTextView.setVisibility(View.GONE);
        } else {
            mMissionCoinImageView.setVisibility(View.VISIBLE);
            mMissionWallCoinValueTextView.setVisibility(View.VISIBLE);
            // The bonus is added only for pending missions with a non-zero bonus. For example,
            // 1500 coins and a bonus of 20 give "1,500 (+20%)", where %% prints a literal percent
            // sign.
            if (coinsBonus != 0 && !mission.isCompleted()) {
                mMissionWallCoinValueTextView.setText(AndroidUtils.usFormat(
                        "%s (+%d%%)",
                        NumberFormat.getInstance().format(mission.getCoins()), coinsBonus));
            } else {
                mMissionWallCoinValueTextView.setText(NumberFormat.getInstance().format(mission.getCoins()));
            }
        }

        // The cache key is the mission ID as a decimal string, under the MISSIONS_TYPE namespace.
        Bitmap missionIcon = mImageCache.get(MISSIONS_TYPE, Long.toString(mission.getID()));
        if (missionIcon == null) {
            // Not cached yet: decode synchronously and cache the result
            missionIcon = mImageCache.decodeSync(iconProvider);
            // Only a successfully decoded bitmap is cached, so a failed decode is tried again on
            // the next bind.
            if (missionIcon != null) {
                mImageCache.put(MISSIONS_TYPE, Long.toString(mission.getID()), missionIcon);
            }
        }

        // Runs even when the icon is null, so the image view never keeps the bitmap from the
        // previous binding.
        mMissionWallImageView.setImageBitmap(missionIcon);
    }
}
