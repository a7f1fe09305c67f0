/*
 * Places 80 particles on two concentric rings around the given point. Each ring has its own random
 * color, and every particle moves outward along its ring angle.
 */
package belnotro.tremarella.objects;

import java.util.Random;

public class ExplosionCircleOutline extends Explosion {
    public ExplosionCircleOutline(int sx, int sy, int size) {
        super(sx, sy, size);
        double theta;
        sleep = 100;

        int num2 = 80;

        Random rand = new Random();

        int color = rand.nextInt(324);
        int color2 = rand.nextInt(324);

        // The outer radius falls in [100, 150) and the inner in [50, 100), so the inner ring
        // always lies strictly inside the outer one.
        double r1 = rand.nextDouble() * 50 + 100;
        double r2 = rand.nextDouble() * 50 + 50;

        particles = new Particle[num2];

        // Forty steps of 9 degrees cover the full 360 and fill slots 0 to 39. The second loop
        // fills slots 40 to 79 with the same angles.
        for (int i = 0; i < 40; i++) {
            theta = Math.toRadians(i * 9);

            int x1 = (int)(sx + (r1 * Math.cos(theta)));
            int y1 = (int)(sy + (r1 * Math.sin(theta)));

            particles[i] = new Particle(x1, y1, color, size);
            // Each particle moves along its own ring angle at a random speed below 3, so a ring
            // spreads outward unevenly.
            particles[i].velocityX = 3 * rand.nextDouble() * Math.cos(theta);
            particles[i].velocityY = 3 * rand.nextDouble() * Math.sin(theta);
        }

        for (int i = 0; i < 40; i++) {
            theta = Math.toRadians(i * 9);

            int x2 = (int)(sx + (r2 * Math.cos(theta)));
            int y2 = (int)(sy + (r2 * Math.sin(theta)));

            particles[i + 40] = new Particle(x2, y2, color2, size);
            particles[i + 40].velocityX = 3 * rand.nextDouble() * Math.cos(theta);
            particles[i + 40].velocityY = 3 * rand.nextDouble() * Math.sin(theta);
        }
    }
}
