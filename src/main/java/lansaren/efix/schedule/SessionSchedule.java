package lansaren.efix.schedule;

import lansaren.anvil.util.annotation.Timestamp;

/**
 * Sessions are active within [getStartTime(now), getEndTime(now)). Both are asked only while the
 * engine is outside its cached window.
 */
public interface SessionSchedule {

    long getStartTime(@Timestamp long now);

    long getEndTime(@Timestamp long now);

}
