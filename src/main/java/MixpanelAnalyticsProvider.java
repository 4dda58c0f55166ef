/*
 * Sends product usage events and user profiles to Mixpanel. The mixpanel.endpoint system property,
 * read when an instance is built, decides whether the client uses its default servers or custom
 * track and engage URLs. trackAction passes on only ACTION-category descriptions. Their name,
 * session, category, screen size, product name and version and custom params become event
 * properties, delivered on a new background thread. createProfile sends a profile-set message on
 * the calling thread, and network and JSON failures are either ignored or printed, never thrown.
 */
import com.eviware.soapui.analytics.providers.BaseAnalyticsProvider;
import com.mixpanel.mixpanelapi.ClientDelivery;
import com.mixpanel.mixpanelapi.MessageBuilder;
import com.mixpanel.mixpanelapi.MixpanelAPI;
import com.smartbear.analytics.ActionDescription;
import com.smartbear.analytics.AnalyticsManager;
import com.smartbear.analytics.AnalyticsUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelAnalyticsProvider extends BaseAnalyticsProvider
{
	private final String endpoint = System.getProperty( "mixpanel.endpoint" );
	/**
	 * Field initializers run in order before the constructor body, so endpoint is already read
	 * here; a value X gives the URLs X/track and X/engage.
	 */
	private final MixpanelAPI mixpanelAPI = endpoint == null ? new MixpanelAPI() : new MixpanelAPI( endpoint + "/track", endpoint + "/engage" );
	private final MessageBuilder messageBuilder;
	private final String userId;
	private final String productName;
	private final String productVersion;

	MixpanelAnalyticsProvider(String productName, String productVersion, String userId, String mixpanelToken) {
		messageBuilder = new MessageBuilder(mixpanelToken);
		this.userId = userId;
		this.productName = productName;
		this.productVersion = productVersion;
	}

	@Override
	public void trackAction( ActionDescription actionDescription )
	{
		sendEventData( actionDescription );
	}


	public void createProfile( String userId )
	{
		JSONObject description = new JSONObject();
		try
		{
			// The id serves as both the userId property and the $name field; a JSONException is
			// swallowed, so the profile may be sent without them.
			description.put( "userId", userId );
			description.put( "$name", userId );
		}
		catch(JSONException ignore) {}

		JSONObject profile = messageBuilder.set( userId, description );
		try
		{
			// Sent synchronously, unlike events; an IOException is ignored and the caller never
			// learns the profile was not stored.
			mixpanelAPI.sendMessage( profile );
		}
		catch (IOException ignore) {}
	}


	private void sendEventData(ActionDescription actionDescription)
	{
		// Descriptions of any other category are dropped without sending anything.
		if (actionDescription.getCategory().equals(AnalyticsManager.Category.ACTION))
		{
			JSONObject props = new JSONObject(populateEventMapWithActionData(actionDescription));

			final JSONObject event = messageBuilder.event(userId, actionDescription.getActionName(), props );
			final ClientDelivery delivery = new ClientDelivery();
			delivery.addMessage(event);

			// deliver in the background so the caller is not blocked by the network
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						mixpanelAPI.deliver(delivery);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}


	/**
	 * Built-in keys are put first and custom params last, so a param named "action" or
	 * "product_name" replaces the built-in value.
	 */
	private Map<String, Object> populateEventMapWithActionData(ActionDescription actionDescription) {
		Map<String, Object> event = new HashMap<String, Object>();
		event.put("action", actionDescription.getActionName());
		event.put("session_id", actionDescription.getSessionId());
		event.put("category", actionDescription.getCategory());
		event.put("screensize", AnalyticsUtils.getScreenSize());
		addProductInfo(event);
		Map<String, String> params = actionDescription.getParams();
		// A null params map yields an event with only the built-in properties.
		if (params != null) {
			for (String key : params.keySet()) {
				event.put(key, params.get(key));
			}
		}
		return event;
	}

	private void addProductInfo(Map<String, Object> event)
	{
		event.put("product_name", productName);
		event.put("product_version", productVersion);
	}
}
