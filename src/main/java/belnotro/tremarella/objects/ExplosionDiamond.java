/*
 * Builds 75 particles at the given point whose speed depends on direction: fast along the four
 * axes and slow on the diagonals. They alternate between two random colors.
 */
package belnotro.tremarella.objects;

import java.util.Random;

public class ExplosionDiamond extends Explosion {
    public ExplosionDiamond(int sx, int sy, int size) {
        super(sx ,sy, size);
        Random rand = new Random();

        numParticles = 75;
        particles = new Particle[numParticles];
        double theta;
        // This tiny norm offsets the huge power-23 values, keeping peak speeds near 4.
        double norm = 0.0000005;
        double theta_rad;
        double power = 23.0;
        double r;

        int[] colore = {rand.nextInt(324), rand.nextInt(324)};

        for (int i=0; i < numParticles ; i++) {
            theta = rand.nextDouble() * 360;
            theta_rad = theta * Math.PI / 180;

            // Each branch uses whichever of cos, sin, -cos or -sin dominates its sector, so r is
            // (1 + max(|cos|, |sin|))^23 times norm. At 0 degrees 2^23 * 5e-7 is about 4.19, while
            // at 45 degrees 1.707^23 * 5e-7 is about 0.11.
            if (theta <= 45) r = Math.pow(1 + Math.cos(theta_rad), power) * norm;
            else if (theta > 45 && theta <= 90) r = Math.pow(1 + Math.sin(theta_rad), power) * norm;
            else if (theta > 90 && theta <= 135) r = Math.pow(1 + Math.sin(theta_rad), power) * norm;
            else if (theta > 135 && theta <= 180) r = Math.pow(1 + -Math.cos(theta_rad), power) * norm;
            else if (theta > 180 && theta <= 225) r = Math.pow(1 + -Math.cos(theta_rad), power) * norm;
            else if (theta > 225 && theta <= 270) r = Math.pow(1 + -Math.sin(theta_rad), power) * norm;
            else if (theta > 270 && theta <= 315) r = Math.pow(1 + -Math.sin(theta_rad), power) * norm;
            else r = Math.pow(1 + Math.cos(theta_rad), power) * norm;

            // Even indices take the first color and odd indices the second.
            particles[i]=new Particle(sx, sy, colore[i % 2], size);
            // Jitter of up to 0.125 per axis gives the slow diagonal particles a small nonzero
            // velocity.
            particles[i].velocityX = Math.cos(theta_rad) * r + (rand.nextDouble() - 0.5) / 4;
            particles[i].velocityY = Math.sin(theta_rad) * r + (rand.nextDouble() - 0.5) / 4;
        }
    }
}
