/*
 * Runs the home screen of MainActivity. It looks up the views under the given RootNavigationView
 * and attaches click and touch handlers that either start other activities or move the root
 * between its CIRCLE, ROOMS and MENU screens. It keeps the alert badge, system name, menu and
 * connection-lost banner in step with HeatingController. The controller registers itself as a
 * HeatingController status listener and passes every update to MainScreenAnimator before acting on
 * it. refreshOnResume and resetMainScreen drive the animator's resume and pause, and
 * unregisterAndRelease removes the listener and stops the menu and LanvaZa controllers.
 */
package app.home;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.app.OnOffDeviceListActivity;
import com.obronex.cumulus.app.StatusActivity;
import com.obronex.cumulus.app.TroubleShootActivity;
import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.cumulus.app.schedule.ScheduleActivity;
import com.obronex.cumulus.app.settings.SettingsActivity;
import com.obronex.cumulus.view.RootNavigationView;
import com.obronex.smartapp.R;

import app.client.ConnectManager;
import app.client.MdgProxy;
import app.db.HomeDatabase;
import app.dominion.mapping.HeatingController;
import app.dominion.mapping.HouseManager;
import app.lanvaza.MainMenuView;
import app.lanvaza.LanvaZaController;
import app.lanvaza.TintUtils;

public class MainScreenController implements HeatingController.StatusListener
{
	private final MainActivity activity;
	private final RootNavigationView navigationView;
	private final TextView alertBadge;
	private final TextView systemNameView;
	private final MainMenuView mainMenuView;
	private final LanvaZaController lanvaZa;
	private final View connectionLostBanner;
	private final View glassPane;
	private final MainScreenAnimator animator;
	private final ImageButton vacationModeButton;

	/**
	 * The connection-lost banner is looked up on the activity, not the root, so it can be found
	 * even outside the root's view tree. The animator starts in the NO_CONNECTION state, and then
	 * showConnectionState(true) and refreshStatus bring the banner, menu, badge and name to their
	 * first state.
	 */
	public MainScreenController(final MainActivity activity, RootNavigationView root)
	{
		this.activity = activity;
		navigationView = root;

		alertBadge = (TextView) root.findViewById(R.id.main_menu_button_alert);
		final Drawable notificationDrawable = root.getResources().getDrawable(R.drawable.ic_notification);
		TintUtils.setTintResource(notificationDrawable, R.color.active_red);
		alertBadge.setBackground(notificationDrawable);
		systemNameView = (TextView) root.findViewById(R.id.main_screen_system_name);
		mainMenuView = new MainMenuView((LinearLayout) root.findViewById(R.id.main_menu));
		lanvaZa = new LanvaZaController(activity, root);
		connectionLostBanner = activity.findViewById(R.id.connection_lost_banner);
		glassPane = root.findViewById(R.id.glassPane);
		final View roomsButton = root.findViewById(R.id.main_rooms_button);
		final View menuButton = root.findViewById(R.id.main_menu_button);

		// Set below on both glass-pane views. A touch is tested against the connection-lost
		// banner, the rooms button and the menu button in that order, and the first view that
		// contains it takes the press.
		final View.OnTouchListener hiddenButtonHandler = new View.OnTouchListener()
		{
			// Only ACTION_DOWN can count as inside, so moves and releases never trigger a second
			// action. Raw screen coordinates are compared with the view's on-screen origin, and
			// the left and top edges are exclusive. For a view at (100, 200) that is 50 by 40
			// pixels, x 120 and y 230 is inside, but x 100 is not.
			private boolean isTouchInside(View view, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					final float x = event.getRawX();
					final float y = event.getRawY();
					final int[] location = new int[2];
					view.getLocationOnScreen(location);
					return ((x > location[0] && x - location[0] < view.getWidth()) && (y > location[1] && y - location[1] < view.getHeight()));
				}
				return false;
			}

			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				if (isTouchInside(connectionLostBanner, event))
				{
					Log.d("MainScreenController", "onTouch: inside conn-lost " + event.toString());
					Intent intent = new Intent(activity, TroubleShootActivity.class);
					activity.startActivity(intent);
					return true;
				}
				// A press on the rooms or menu button does nothing if that screen is already
				// active. Returning false then leaves the event unconsumed.
				if (isTouchInside(roomsButton, event)
					&& root.getActive() != RootNavigationView.Screen.ROOMS)
				{
					root.navigateTo(RootNavigationView.Screen.ROOMS, true);
					return true;
				}
				if (isTouchInside(menuButton, event)
					&& root.getActive() != RootNavigationView.Screen.MENU)
				{
					root.navigateTo(RootNavigationView.Screen.MENU, true);
					return true;
				}
				else
					return false;
			}
		};

		glassPane.setOnTouchListener(hiddenButtonHandler);
		root.findViewById(R.id.lanvaza_listview_glasspane).setOnTouchListener(hiddenButtonHandler);

		// The listener must be removed in unregisterAndRelease, because HeatingController is
		// reached through getInstance and keeps this controller as a listener until then.
		HeatingController.getInstance().addListener(this);

		animator = new MainScreenAnimator(root, activity);
		animator.onModelUpdated(UpdateType.NO_CONNECTION);

		root.findViewById(R.id.btn_mode_home).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				animator.showAtHomeOverlay(activity);
			}
		});

		vacationModeButton = (ImageButton) root.findViewById(R.id.btn_mode_vacation);
		vacationModeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				animator.showVacationOverlay(activity);
			}
		});

		root.findViewById(R.id.btn_mode_pause).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				animator.showPauseOverlay(activity);
			}
		});

		root.findViewById(R.id.schedule_view).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openScheduleFromCircle();
			}
		});

		View alertFrame = root.findViewById(R.id.mainscreen_alert_banner_frame);
		alertFrame.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openStatusScreen(activity);
			}
		});

		alertFrame.setVisibility(View.INVISIBLE);

		mainMenuView.setItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Status and schedule open only when MdgProxy.isSupported() is true. Otherwise
				// those items match no later branch and end in the final else, which returns to
				// the circle screen.
				boolean isConnectedToCloud = MdgProxy.isSupported();
				if (isConnectedToCloud && parent.getItemAtPosition(position).equals(MainMenuView.statusItem))
				{
					openStatusScreen(activity);
				}
				else if (parent.getItemAtPosition(position).equals(MainMenuView.settingsItem))
				{
					Intent intent = new Intent(activity, SettingsActivity.class);
					activity.startActivity(intent);
				}
				else if (isConnectedToCloud && parent.getItemAtPosition(position).equals(MainMenuView.scheduleItem))
				{
					openScheduleScreen(activity);
				}
				else if (parent.getItemAtPosition(position).equals(MainMenuView.helpItem))
				{
					showFaq();
				}
				else if (parent.getItemAtPosition(position).equals(MainMenuView.devicesItem))
				{
					Intent intent = new Intent(activity, OnOffDeviceListActivity.class);
					activity.startActivity(intent);
				}

				else if (parent.getItemAtPosition(position).equals(MainMenuView.exitDemoItem))
				{
					// Leaves demo mode in a fixed order. The connection manager and proxy are
					// stopped, the proxy is switched to real mode, and both are started again.
					// FirstUseActivity is then launched on a cleared task, and this activity
					// finishes.
					ConnectManager.getInstance().stop();
					MdgProxy.disconnect();
					MdgProxy.activateRealMode();
					ConnectManager.getInstance().start();
					MdgProxy.connect();
					Intent intent = new Intent(activity, FirstUseActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					activity.startActivity(intent);
					activity.finish();
				}

				else
				{
					// Any other item, including unmatched cloud-only items, sends the user back to
					// the circle screen.
					root.navigateTo(RootNavigationView.Screen.CIRCLE, true);
				}
			}

		});

		// When the menu collapses, the root returns to the circle, the activity resets its
		// connection, and LanvaZa is put in its no-connection state.
		mainMenuView.setCollapseListener(new Runnable()
		{
			@Override
			public void run()
			{
				root.navigateTo(RootNavigationView.Screen.CIRCLE, true);
				activity.resetConnection();
				lanvaZa.handleNoConnection();
			}
		});

		showConnectionState(true);

		refreshStatus();

		root.setOnScrollChangeListener(new Runnable()
		{
			@Override
			public void run()
			{
				// The position of the CIRCLE screen is used as the scroll width. Scrolling to that
				// position or left of it ends LanvaZa edit mode.
				final int viewScrollX = root.getScrollX();
				final int viewWidth = root.positionOf(RootNavigationView.Screen.CIRCLE);
				if (viewScrollX <= viewWidth)
				{
					lanvaZa.exitEditMode();
				}

				if (viewScrollX < viewWidth)
				{
					// The banner is shifted right by however far the circle screen still is from
					// being fully shown. With a width of 1000 and a scroll of 400, the shift is
					// 600, and from 1000 onward it is 0.
					connectionLostBanner.setTranslationX((viewWidth - viewScrollX));
				}
				else
					connectionLostBanner.setTranslationX(0);

				if (alertBadge.getVisibility() != View.GONE)
				{
					// The badge fades in over the last 40% of the scroll toward the circle screen.
					// With a width of 1000, a scroll of 600 gives (1500 - 1500) / 1000 = 0, and a
					// scroll of 1000 gives (2500 - 1500) / 1000 = 1. Values outside that range are
					// clamped to 0 or 1.
					float alertAlpha = (viewScrollX * 2.5f - viewWidth * 1.5f) / viewWidth;
					if (alertAlpha < 0)
						alertAlpha = 0;
					if (alertAlpha > 1)
						alertAlpha = 1;
					alertBadge.setAlpha(alertAlpha);
				}
			}
		});
	}

	private void showFaq()
	{
		String url = this.navigationView.getResources().getString(R.string.http_app_faq);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(i);
	}

	private String getSystemName()
	{
		return HouseManager.getInstance().getSelectedHouse().getNameText();
	}

	private void openScheduleScreen(MainActivity activity)
	{
		activity.startActivity(new Intent(activity, ScheduleActivity.class));
	}

	private void openStatusScreen(MainActivity activity)
	{
		activity.startActivity(new Intent(activity, StatusActivity.class));
	}

	private void openScheduleFromCircle()
	{
		openScheduleScreen(activity);
	}

	/**
	 * A count of zero or less hides the badge with GONE, which also stops the scroll listener from
	 * changing its alpha.
	 */
	private void showAlertCount(int n)
	{
		if (n > 0)
		{
			alertBadge.setVisibility(View.VISIBLE);
			alertBadge.setText("" + n);
		}
		else
			alertBadge.setVisibility(View.GONE);
	}

	/**
	 * The name is shown when at least one pairing is stored or demo mode is on. INVISIBLE rather
	 * than GONE keeps its space in the layout.
	 */
	private void refreshSystemName()
	{
		int count = HomeDatabase.getRepository().countPairings();
		final boolean demoModeEnabled = MdgProxy.isDemoMode();
		final boolean systemExists = count > 0 || demoModeEnabled;

		if (systemExists)
		{
			systemNameView.setVisibility(View.VISIBLE);
			systemNameView.setText(getSystemName());
		}
		else
		{
			systemNameView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Shows the planned-vacation icon when HeatingController reports an active room, and the plain
	 * vacation icon otherwise.
	 */
	private void updateVacationIcon()
	{
		final boolean hasActiveRoom = HeatingController.getInstance().hasActiveRoom();
		vacationModeButton.setImageDrawable(activity.getResources().getDrawable(hasActiveRoom ? R.drawable.btn_mode_vacation_plan : R.drawable.btn_mode_vacation));
	}

	/**
	 * The animator sees every notification first. NO_CONNECTION disables the menu and then falls
	 * into the Notifications case, so it also refreshes the badge and name. OverrideModes only
	 * swaps the vacation icon, and other types affect just the animator.
	 */
	@Override
	public void onUpdate(UpdateType notification)
	{
		animator.onModelUpdated(notification);
		switch(notification)
		{
			case NO_CONNECTION:
				mainMenuView.updateMenu(false);
				// falls through to refresh the status
			case Notifications:
				refreshStatus();
				break;
			case OverrideModes:
				updateVacationIcon();
				break;
			default:
				break;
		}

	}

	public void resetMainScreen()
	{
		animator.onPause();
		mainMenuView.collapseHouses();

	}

	/**
	 * With a live control connection, the menu is enabled and HeatingController is asked to
	 * refresh. Without one, a controller that is not ready is handled as NO_CONNECTION. A ready
	 * controller keeps the menu enabled and replays a SystemSchedule update from its cached state.
	 */
	public void refreshOnResume()
	{
		animator.onResume();
		refreshStatus();
		if (MdgProxy.isControlConnected())
		{
			mainMenuView.updateMenu(true);
			HeatingController.getInstance().refresh();
		}
		else if (!HeatingController.getInstance().isReady())
		{
			onUpdate(UpdateType.NO_CONNECTION);
		}
		else
		{
			mainMenuView.updateMenu(true);
			onUpdate(UpdateType.SystemSchedule);
		}
	}

	public void unregisterAndRelease()
	{
		HeatingController.getInstance().removeListener(this);
		mainMenuView.stop();
		lanvaZa.stop();

	}

	/**
	 * Reads the entry count from HeatingController for the badge, then updates the system name
	 * from the pairing store and demo flag.
	 */
	public void refreshStatus()
	{
		showAlertCount(HeatingController.getInstance().getEntryCount());

		clearPendingUpdate();
		refreshSystemName();
	}


	/**
	 * A lost connection shows the banner labelled with the selected house's name. Either way, the
	 * menu is enabled or disabled to match.
	 */
	public void showConnectionState(boolean connected)
	{
		if (connected)
		{
			connectionLostBanner.setVisibility(View.GONE);
		}
		else
		{
			connectionLostBanner.setVisibility(View.VISIBLE);
			TextView label = (TextView) connectionLostBanner.findViewById(R.id.connection_lost_name_of_system);
			label.setText(getSystemName());
		}

		mainMenuView.updateMenu(connected);
	}

	private void clearPendingUpdate()
	{
	}
}
