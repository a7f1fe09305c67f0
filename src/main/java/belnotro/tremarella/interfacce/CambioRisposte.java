/*
 * Declares the seven callbacks an implementer receives for answers, scoring, new games, x/y
 * updates, losing and winning.
 */
package belnotro.tremarella.interfacce;

import belnotro.tremarella.model.Risposta;

public interface CambioRisposte {
    void AggiungiRisposta();
    void UpdateScore(boolean ok, boolean first, int punteggio);
    void SetRisposaData(int position, Risposta risposta);
    void NewPartita(boolean continua);
    void UpdateXY(int x, int y);
    void Perso();
    void Vinto();
}
