/*
 * Wraps one speed reading from the sampler into a progress sample.
 */
package app.net.tcp;

import app.task.QosSample;

public class SpeedSample extends QosSample {
	private float speed;

	public SpeedSample(float speed, long sampler) {
		this.speed = speed;
	}

	public float getSpeed() {
		return this.speed;
	}
}
