/*
 * Builds a burst of 60 particles that all start at the given point and head outward in random
 * directions at roughly equal speed.
 */
package belnotro.tremarella.objects;

import java.util.Random;

public class ExplosionCircle extends Explosion {
    public ExplosionCircle(int sx, int sy, int size) {
        super(sx ,sy, size);
        Random rand = new Random();

        numParticles = 60;
        particles = new Particle[numParticles];
        double theta;
        int r = 2;

        for (int i=0; i < numParticles ; i++) {
            theta = rand.nextDouble() * 2 * Math.PI;

            // Each particle gets its own color from rand.nextInt(324), so values lie in 0 to 323.
            particles[i]=new Particle(sx, sy, rand.nextInt(324), size);
            // Speed is radius 2 along theta plus a jitter in [-0.25, 0.25) per axis, so speeds
            // stay close to 2.
            particles[i].velocityX = Math.cos(theta) * r + (rand.nextDouble() - 0.5) / 2;
            particles[i].velocityY = Math.sin(theta) * r + (rand.nextDouble() - 0.5) / 2;
        }
    }
}
