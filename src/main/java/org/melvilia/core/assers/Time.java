/*
 * Pauses the calling thread for a given number of milliseconds as a test step and reports that as
 * a passing assertion map.
 */
package org.melvilia.core.assers;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melvilia.core.exception.BeaconException;

/**
 * 断言时间
 * </p>
 *
 */
public class Time {

    private static final Logger LOGGER = LogManager.getLogger(Time.class);

    /**
     * 断言时间
     * </p>
     *
     * @param millis 时间(毫秒)
     * @return Map<String, Object>
     */
    public static Map<String, Object> sleep(final long millis) {

        final Map<String, Object> msg = new HashMap<>(16);

        try {
            LOGGER.debug("Sleep " + millis + " ms");
            // Blocks the current thread; a negative value makes Thread.sleep throw
            // IllegalArgumentException, which is not caught here.
            Thread.sleep(millis);
            msg.put("pass", true);
            msg.put("msg", "Sleep " + millis + " ms");
            return msg;
        } catch (final NumberFormatException e) {
            LOGGER.debug("Sleep 时间格式错误", e);
            msg.put("pass", false);
            msg.put("msg", "Sleep " + millis + " 时间格式错误");
            throw new BeaconException("Sleep Time Format Error", e);
        } catch (final InterruptedException e) {
            LOGGER.debug("Sleep 失败", e);
            msg.put("pass", false);
            msg.put("msg", "Sleep: " + millis + " 失败");
            // The map reaches the caller only on success; on interruption the caller gets a
            // BeaconException wrapping the InterruptedException instead.
            throw new BeaconException("Sleep Error", e);
        }

    }
}
