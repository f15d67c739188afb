/*
 * Builds the main menu as a NavigationView inside the activity's DrawerLayout, sliding in from the
 * start or the end edge depending on isFromLeft. createMenu must run first. It looks up the drawer
 * and navigation view, applies colours and scale from the UI manager, wires the drawer and
 * item-selection listeners and registers the controller on the back-pressed stack. It then sizes
 * the header, starts loading the station logo and adds one menu entry per navigation item. Drawer
 * callbacks and the open and close calls report numeric states back to the menu controller, and
 * clearMenu undoes the back-stack registration.
 */
package com.mirabex.tunekast3.ui.utils;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.calculations.MenuHeaderItemCalculation;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.android.material.navigation.NavigationView;

public class CommonMainMenuBuilder extends MenuController.Controller {

	private DrawerLayout layout;
	private NavigationView navigationView;
	private boolean isFromLeft;

	/**
	 * Adapts the shared image downloader to a navigation menu entry. The object passed as
	 * imageView is a MenuItem, and the downloaded drawable becomes its icon.
	 */
	private static class MenuImagesDownloadHelper extends MenuImagesDownloader.MenuDownloadImageHelper {
		@Override
		public void setDrawableToView(Drawable drawable) {
			((MenuItem)imageView).setIcon(drawable);
		}

		public MenuImagesDownloadHelper(com.mirabex.tunekast3.models.MenuItem item,	int version, Object imageView) {
			super(item, version, imageView);
		}
	}

	public CommonMainMenuBuilder(MenuController controller, Activity activity, boolean isFromLeft) {
		super(controller, activity);
		this.isFromLeft = isFromLeft;
	}

	@Override
	public void createMenu() {
		layout = (DrawerLayout)activity.findViewById(R.id.mainRoot);
		navigationView = (NavigationView)layout.findViewById(R.id.nav_view);

		// Colour and scale values are looked up from the UI manager by numeric key. Text and icon
		// tint share the same colour.
		int textColor = menuController.getUiManager().asColor(101);
		int bgColor = menuController.getUiManager().asColor(100);
		float scale = menuController.getUiManager().asScale(1100);

		// The drawer edge follows isFromLeft. openMenu, closeMenu, setMenuOpen and setMenuClose
		// pick the same edge from the same flag, so the layout gravity and those calls always
		// agree.
		DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams)navigationView.getLayoutParams();
		if (isFromLeft) {
			lp.gravity = Gravity.START;
		} else {
			lp.gravity = Gravity.END;
		}
		navigationView.setLayoutParams(lp);

		navigationView.setItemTextAppearance(R.style.MainMenuTextAppearance);

		// The enabled and pressed states get the same colour, so items do not change colour when
		// tapped.
		navigationView.setItemTextColor(new ColorStateList(
				new int[][] {new int[] { android.R.attr.state_enabled }, new int[] { android.R.attr.state_pressed }},
				new int[] { textColor, textColor }
		));

		navigationView.setItemBackground(new ColorDrawable(bgColor));
		navigationView.setBackgroundColor(bgColor);
		layout.setBackgroundColor(bgColor);
      	navigationView.setItemIconTintList(new ColorStateList(
				new int[][] {new int[] { android.R.attr.state_enabled }, new int[] { android.R.attr.state_pressed }},
				new int[] { textColor, textColor }
		));

		layout.addDrawerListener(getDrawerListener());

		// Registers for back handling and marks the menu as closed before any drawer event
		// arrives.
		menuController.getUiManager().addControllerToBackPressedStack(activity, menuController);
		menuController.setAsClose();

		navigationView.setNavigationItemSelectedListener(getNavigationListener());

		// The header image is sized by its calculation after the menu scale is applied. setScale
		// comes before setupView so that the scale is taken into account.
		MenuHeaderItemCalculation calc = (MenuHeaderItemCalculation)menuController.getUiCalculations().getCalculation(R.id.ui_menu_header_sizes);
		View header = navigationView.getHeaderView(0);
		ImageView stationImage = (ImageView)header.findViewById(R.id.menu_station_image);
		calc.setScale(scale, menuController.getUiCalculations());
		calc.setupView(stationImage, menuController.getUiCalculations());
		menuController.getUiCalculations().setup(R.id.menu_header, header);

		StationProfile profile = menuController.getDataManager().getStationProfile();
		// The logo loads asynchronously. Menu entries are added right away without waiting for it.
		setupHeaderImage(profile.getLogoUrl(), profile.getLogoMd5(), stationImage);
		fillFromNavigationControl();
	}

	/**
	 * Menu item ids are the indices assigned in fillFromNavigationControl, so an id indexes
	 * straight into the navigation items. An id outside that range is not handled and returns
	 * false.
	 */
	private NavigationView.OnNavigationItemSelectedListener getNavigationListener() {
		return new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
			    boolean result = false;
				int id = menuItem.getItemId();
				if (id >= 0 && id < menuController.getNavigationControl().getSize()) {
					menuController.sendClick((com.mirabex.tunekast3.models.MenuItem) menuController.getNavigationControl().getMenuItems().get(id));
					result = true;
				}
				return result;
			}
		};
	}

	private DrawerLayout.DrawerListener getDrawerListener() {
		return new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(@NonNull View view, float v) {}
			// A fully opened drawer reports state 0 and a fully closed one reports state 1.
			// openMenu and closeMenu set states 2 and 3 before the animation starts.
			@Override
			public void onDrawerOpened(@NonNull View view) {
				menuController.setState(0);
			}

			@Override
			public void onDrawerClosed(@NonNull View view) {
				menuController.setState(1);
			}

			@Override
			public void onDrawerStateChanged(int i) {

			}
		};
	}

	/**
	 * Loads the logo through the image loader under the "logo-icon" key with its md5. The decoded
	 * bitmap is set on the view through the menu handler. A null result or a bitmap that cannot be
	 * decoded leaves the header image unchanged and is only logged.
	 */
	private void setupHeaderImage(String url, String md5, final ImageView stationImage) {
		menuController.getImageLoader().asyncLoadImage(url, "logo-icon", md5, true, new ImageLoader.LoadedCallback() {
			@Override
			public void loaded(ImageLoader.ImageLoaderResult imageData) {
				if (imageData != null) {
					LogFactory.get().i(MenuController.class, "Logo image loaded");
					final Bitmap bitmap = MirabexAppUtils.loadNonPurgeableBitmap(imageData.getRawImage());
					if (bitmap != null) {
						menuController.getHandler().post(new Runnable() {
							@Override
                            public void run() {
								stationImage.setImageBitmap(bitmap);
							}
						});
					}
				} else {
					LogFactory.get().i(MenuController.class, "Fail to load Logo image");
				}
			}
		}, menuController.getHandler());
	}

	/**
	 * Adds entries in list order, with each item's id and order equal to its index. Each entry
	 * takes a fresh version counter. If no drawable is cached under the item name, the default
	 * drawable is cached under that name and shown, and a download request is queued to replace
	 * it.
	 */
	@Override
	public void fillFromNavigationControl() {
		MenuImagesDownloader downloader = menuController.getImagesDownloader();
		for (int i=0; i<menuController.getNavigationControl().getMenuItems().size(); i++) {
			com.mirabex.tunekast3.models.MenuItem menuItem = (com.mirabex.tunekast3.models.MenuItem) menuController.getNavigationControl().getMenuItems().get(i);

			MenuItem menu = navigationView.getMenu().add(Menu.NONE, i, i, menuItem.getName());
            int version = downloader.getNextCounter();
            MenuImagesDownloadHelper imageHelper = new MenuImagesDownloadHelper(menuItem, version, menu);
            Drawable drawable = downloader.getByName(menuItem.getName());
            if (drawable == null) {
                downloader.putDrawable(menuItem.getName(), downloader.getDefaultDrawable());
                downloader.addRequest(imageHelper, menuItem, version);
                menu.setIcon(downloader.getDefaultDrawable());
            } else {
                menu.setIcon(drawable);
            }
		}
	}

	@Override
	public void clearMenu() {
		menuController.getUiManager().removeControllerFromBackPressedStack(activity, menuController);
	}

	@Override
	public void openMenu() {
		menuController.setState(2);
		if (isFromLeft) {
			layout.openDrawer(Gravity.START);
		} else {
			layout.openDrawer(Gravity.END);
		}
	}

	@Override
	public void closeMenu() {
		menuController.setState(3);
		if (isFromLeft) {
			layout.closeDrawer(Gravity.START);
		} else {
			layout.closeDrawer(Gravity.END);
		}
	}

	/**
	 * Opens or closes without animation and without changing the controller state, unlike openMenu
	 * and closeMenu.
	 */
	@Override
	public void setMenuOpen() {
		if (isFromLeft) {
			layout.openDrawer(Gravity.START, false);
		} else {
			layout.openDrawer(Gravity.END, false);
		}
	}

	@Override
	public void setMenuClose() {
		if (isFromLeft) {
			layout.closeDrawer(Gravity.START, false);
		} else {
			layout.closeDrawer(Gravity.END, false);
		}
	}

	/**
	 * No custom swipe is supported, and the swipe hooks below are empty.
	 */
	@Override
	public boolean supportCustomSwipe() {
		return false;
	}

	@Override
	public void updateSwipe(float v) {}

	@Override
	public void completeSwipe(int i) {}

	@Override
	public void reloadMenuItems() {
	}
}
