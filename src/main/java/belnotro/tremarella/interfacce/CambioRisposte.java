package belnotro.tremarella.interfacce;

import belnotro.tremarella.model.Risposta;

/**
 * Callbacks for answer changes, score updates, a new match, a position change and the final
 * outcome.
 */
public interface CambioRisposte {
    void AggiungiRisposta();
    void UpdateScore(boolean tuo, boolean era_corretta, int punteggio);
    void SetRisposaData(int guid, Risposta risposta);
    void NewPartita(boolean cancella_risposte);
    void UpdateXY(int x, int y);
    void Perso();
    void Vinto();
}
