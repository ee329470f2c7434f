/*
 * States shared by all producers: animals use PRODUCING, STARVING and BLOCKED, and machines use
 * IDLE, PROCESSING and BLOCKED.
 */
package studio.welmeren.farmrush.core.production;

/// Estado visible de un productor.
public enum ProducerState
{
	PRODUCING,
	STARVING,
	BLOCKED,
	IDLE,
	PROCESSING
}
