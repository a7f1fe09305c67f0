/*
 * Builds 75 particles of one random color at the given point, moving mostly left and right with
 * random speeds.
 */
package belnotro.tremarella.objects;

import java.util.Random;

public class ExplosionHorLine extends Explosion {
    public ExplosionHorLine(int sx, int sy, int size) {
        super(sx ,sy, size);
        Random rand = new Random();

        numParticles = 75;
        particles = new Particle[numParticles];
        double theta;
        // With power 30, this norm gives r of about 10.7 at 0 and 180 degrees (2^30 * 1e-8) and
        // about 0.09 at 45 or 135 degrees, so speed falls steeply away from horizontal.
        double norm = 0.00000001;
        double theta_rad;
        double power = 30.0;
        double r;

        int colore = rand.nextInt(324);

        for (int i=0; i < numParticles ; i++) {
            theta = rand.nextDouble() * 360;
            theta_rad = theta * Math.PI / 180;

            // near-vertical directions get no speed, so the particles spread horizontally
            if (theta <= 45) r = Math.pow(1 + Math.cos(theta_rad), power) * norm;
            else if (theta > 45 && theta <= 90) r = 0;
            else if (theta > 90 && theta <= 135) r = 0;
            else if (theta > 135 && theta <= 180) r = Math.pow(1 + -Math.cos(theta_rad), power) * norm;
            else if (theta > 180 && theta <= 225) r = Math.pow(1 + -Math.cos(theta_rad), power) * norm;
            else if (theta > 225 && theta <= 270) r = 0;
            else if (theta > 270 && theta <= 315) r = 0;
            else r = Math.pow(1 + Math.cos(theta_rad), power) * norm;

            particles[i]=new Particle(sx, sy, colore, size);
            // Each axis gets its own random factor in [0, 1), so speeds vary per particle.
            // Particles whose r is zero keep zero velocity, since no jitter is added.
            particles[i].velocityX = Math.cos(theta_rad) * r * rand.nextDouble();
            particles[i].velocityY = Math.sin(theta_rad) * r * rand.nextDouble();
        }
    }
}
