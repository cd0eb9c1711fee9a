/*
 * Chooses the ESP service that sends a mail by weighted random choice among the enabled ESPs whose
 * weight is nonzero. The constructor registers status listeners, so a failing ESP is disabled
 * while it is monitored and enabled again after a good health check. It also registers config
 * listeners, so a change to the SES or Octane config reloads both weights. Both ESPs start enabled
 * with weight SCALING_FACTOR, but selection throws until updateConfiguration has succeeded once.
 */
package com.ixsavio.mail.client.service.esp.impl;

import com.ixsavio.mail.base.config.PropertyListenerManager;
import com.ixsavio.mail.base.config.PropertyListenerManager.PropertyChangeListener;
import com.ixsavio.mail.client.config.MailClientConfigParam;
import com.ixsavio.mail.client.config.MailClientConfigurationManager;
import com.ixsavio.mail.client.service.IESPService;
import com.ixsavio.mail.client.service.esp.impl.AbstractESPService.EspStatusListener;
import com.ixsavio.mail.client.service.exceptions.InvalidESPWeight;
import com.ixsavio.mail.config.client.v2.model.ESPConfigSRO;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ESPServiceFactory {

	private static final Logger LOG = LoggerFactory.getLogger(ESPServiceFactory.class);

	public enum ESP {
		OCTANE, SES
	}

	private volatile Map<ESP, ESPInfo> espInfoMap = new ConcurrentHashMap<ESP, ESPInfo>();

	private static final int SCALING_FACTOR = 1000;

	/**
	 * Exclusive upper bound. The largest accepted weight, 1073740, scales to 1,073,740,000, and
	 * two such weights sum to 2,147,480,000, still under Integer.MAX_VALUE.
	 */
	private static final int MAX_WEIGHT = 1073741;

	private static final int MIN_WEIGHT = 0;

	private volatile boolean initialized = false;

	private static volatile ESPServiceFactory _instance;

	private final Random random;

	private SESService sesServiceImpl = SESService.getInstance();

	private OctaneService octaneServiceImpl = OctaneService.getInstance();

	private MailClientConfigurationManager configurationManager = MailClientConfigurationManager.getInstance();

	private ESPServiceFactory() {

		sesServiceImpl.registerEspStatusListener(new EspStatusListener() {

			@Override
			public void notifyESPDown() {
				disableESP(sesServiceImpl.getESP());
			}

			@Override
			public void notifyESPRestored() {
				enableESP(sesServiceImpl.getESP());
			}
		});

		octaneServiceImpl.registerEspStatusListener(new EspStatusListener() {

			@Override
			public void notifyESPDown() {
				disableESP(octaneServiceImpl.getESP());
			}

			@Override
			public void notifyESPRestored() {
				enableESP(octaneServiceImpl.getESP());
			}
		});

		configurationManager.registerPropertyChangeListener(MailClientConfigParam.SES_CONFIG,
				new PropertyChangeListener() {

					@Override
					public void updateProperty() {
						updateConfiguration();
					}
				});
		configurationManager.registerPropertyChangeListener(MailClientConfigParam.OCT_CONFIG,
				new PropertyChangeListener() {

					@Override
					public void updateProperty() {
						updateConfiguration();
					}
				});

		espInfoMap.put(sesServiceImpl.getESP(), new ESPInfo(SCALING_FACTOR, true, sesServiceImpl));
		espInfoMap.put(octaneServiceImpl.getESP(), new ESPInfo(SCALING_FACTOR, true, octaneServiceImpl));

		random = new Random();
	}

	/**
	 * Lazy singleton with double-checked locking on the volatile _instance.
	 */
	public static ESPServiceFactory getInstance() {
		if (_instance == null) {
			synchronized (ESPServiceFactory.class) {
				if (_instance == null) {
					_instance = new ESPServiceFactory();
				}
			}
		}
		return _instance;
	}

	public boolean isInitialized() {
		return this.initialized;
	}

	/**
	 * All weights are validated before any is applied, so one bad weight keeps every old weight.
	 * Errors are logged, not thrown, and initialized stays false if no load has succeeded.
	 * Synchronized so SES and Octane change events do not interleave.
	 */
	private synchronized void updateConfiguration() {

		try {
			LOG.info("updating new configuration");
			Map<ESP, ESPConfigSRO> espConfigMap = new HashMap<ESP, ESPConfigSRO>();
			espConfigMap.put(ESP.SES, configurationManager.getSesConfigSRO());
			espConfigMap.put(ESP.OCTANE, configurationManager.getOctaneConfigSRO());

			for (ESP esp : ESP.values()) {
				validateWeight(esp, espConfigMap.get(esp).getWeight());
			}

			for (ESP esp : ESP.values()) {
				espInfoMap.get(esp).setScaledWeight(SCALING_FACTOR * espConfigMap.get(esp).getWeight());
			}

			this.initialized = true;
			LOG.info("updated with new configuration");
		} catch (Exception e) {
			LOG.error("Error in updating configurations", e);
		}
	}

	/**
	 * Zero is accepted and excludes that ESP from selection.
	 */
	private void validateWeight(ESP esp, int weight) {
		if (weight >= MAX_WEIGHT) {
			throw new InvalidESPWeight(esp + " weight exceeded max weight : " + MAX_WEIGHT);
		} else if (weight < MIN_WEIGHT) {
			throw new InvalidESPWeight(esp + " weight less than min weight : " + MIN_WEIGHT);
		}
	}

	private synchronized void disableESP(ESP esp) {
		if (espInfoMap.get(esp).isEnabled()) {
			LOG.debug("Disabling ESP : " + esp);
			espInfoMap.get(esp).setEnabled(false);
			LOG.debug("Disabled ESP : " + esp);
		}
	}

	private synchronized void enableESP(ESP esp) {
		if (!espInfoMap.get(esp).isEnabled()) {
			LOG.debug("Enabling ESP : " + esp);
			espInfoMap.get(esp).setEnabled(true);
			LOG.debug("Enabled ESP : " + esp);
		}
	}

	public IESPService getEspService() {
		return getEspServiceOtherThan(null, 0);
	}

	public IESPService getEspServiceOtherThan(ESP esp) {
		return getEspServiceOtherThan(esp, 0);
	}

	/**
	 * Gives each eligible ESP a contiguous half-open range sized by its scaled weight, draws from
	 * [0, total), and returns the ESP whose range holds the draw. Example: ranges [0,2000) and
	 * [2000,3000) with a draw of 2500 pick the second ESP.
	 */
	private IESPService getEspServiceOtherThan(ESP esp, int trial) {
		if (!initialized) {
			throw new IllegalStateException("ESP services are not initialized");
		}

		boolean anyESPAvailable = false;
		int totalweight = 0;
		Iterator<Entry<ESP, ESPInfo>> iterator = espInfoMap.entrySet().iterator();
		Map<ESP, WeightRange> espWeightRangeMap = new HashMap<ESP, WeightRange>();

		while (iterator.hasNext()) {
			Entry<ESP, ESPInfo> espInfoEntry = iterator.next();
			if (((esp == null || !espInfoEntry.getKey().equals(esp)) && espInfoEntry.getValue().isEnabled())
					&& espInfoEntry.getValue().getScaledWeight() != 0) {
				anyESPAvailable = true;
				espWeightRangeMap.put(espInfoEntry.getKey(),
						new WeightRange(totalweight, totalweight += espInfoEntry.getValue().getScaledWeight()));
			}
		}
		// Checked before the trial limit, so having no eligible ESP always gives
		// IllegalStateException.
		if (!anyESPAvailable) {
			throw new IllegalStateException(
					"Unable to select an ESP: either uninitialized or unable to send emails");
		}

		if (trial > 10) {
			throw new RuntimeException("Unable to select an ESP, retry again");
		}

		// totalweight is positive here because at least one eligible ESP has a nonzero weight, as
		// nextInt requires.
		int randomNumber = random.nextInt(totalweight);

		Iterator<Entry<ESP, WeightRange>> weightRangeIterator = espWeightRangeMap.entrySet().iterator();

		while (weightRangeIterator.hasNext()) {
			Entry<ESP, WeightRange> entry = weightRangeIterator.next();
			if (esp == null || !entry.getKey().equals(esp)) {
				if (entry.getValue().doesNumberLieInRange(randomNumber)) {
					return espInfoMap.get(entry.getKey()).getEspService();
				}
			}
		}

		// no range matched the drawn number; retry, bounded by the trial check above
		trial++;
		return getEspServiceOtherThan(esp, trial);
	}

	/**
	 * Per-ESP selection state: the scaled weight, the enabled flag and the service to return.
	 */
	public static class ESPInfo {

		private int scaledWeight;
		private boolean enabled;
		private IESPService espService;

		public ESPInfo(int scaledWeight, boolean enabled, IESPService espService) {
			this.scaledWeight = scaledWeight;
			this.enabled = enabled;
			this.espService = espService;
		}

		public int getScaledWeight() {
			return scaledWeight;
		}

		public void setScaledWeight(int scaledWeight) {
			this.scaledWeight = scaledWeight;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public IESPService getEspService() {
			return espService;
		}

		@Override
		public String toString() {
			return "ESPInfo [scaledWeight=" + scaledWeight + ", enabled=" + enabled + ", espService=" + espService
					+ "]";
		}

	}

	public static class WeightRange {

		private int start;

		private int end;

		public WeightRange(int start, int end) {
			this.start = start;
			this.end = end;

		}

		/**
		 * Start is inclusive and end exclusive, so adjacent ranges never overlap.
		 */
		public boolean doesNumberLieInRange(int number) {
			return number >= start && number < end;
		}

	}

}
