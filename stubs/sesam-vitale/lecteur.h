/*
 * Stand-in du lecteur SESAM-Vitale et de ses bibliothèques natives (SSV, SRT, STS, GALSS) :
 * déclarations communes. Le lecteur simulé (fichiers sesam.ini et galss.ini, cartes, état,
 * codage des groupes d'informations) est dans la bibliothèque GALSS simulée (galss.c), à
 * laquelle les bibliothèques SSV, SRT et STS simulées se lient.
 */
#ifndef LECTEUR_H
#define LECTEUR_H

#define _GNU_SOURCE
#include <stddef.h>

/* Codes retour des API */
#define OK                 0
#define ERR_NON_INITIALISE 4096   /* 0x1000 bibliothèque non initialisée (InitLIB manquant) */
#define ERR_RESSOURCE      61441  /* 0xF001 ressource lecteur inconnue */
#define ERR_DONNEES        61442  /* 0xF002 données d'entrée incorrectes */
#define ERR_ABSENT         61443  /* 0xF003 donnée absente du référentiel */
#define ERR_CARTE_PS       61444  /* 0xF004 carte PS absente */
#define ERR_CODE_FAUX      61447  /* 0xF007 code porteur faux */
#define ERR_CARTE_VITALE   61460  /* 0xF014 carte Vitale absente */
#define ERR_CODE_ABSENT    65313  /* 0xFF21 code porteur à saisir */

/* En tête des appels des bibliothèques SSV, SRT, STS : chacune a son « static int initialise » */
#define VERIFIER_INIT() if (!initialise) return ERR_NON_INITIALISE

/* Coupleurs du lecteur, numérotés comme les LAD de galss.ini */
#define COUPLEUR_PS     1
#define COUPLEUR_VITALE 2

/* Groupe de version rendu par les LireVersion et LireConfig : nom, version */
#define GROUPE_VERSION 60

typedef struct {
	unsigned char *octets;
	size_t taille;
} Tampon;

/* Un groupe d'un bloc : numéro, début du groupe, début de ses champs, fin */
typedef struct {
	int num;
	size_t debut, champs, fin;
} Groupe;

void tampon_ajouter(Tampon *t, const void *octets, size_t n);
void tampon_groupe(Tampon *t, int numGroupe, const char **champs, int nbChamps);
int groupe_suivant(const unsigned char *buf, size_t taille, size_t *pos, Groupe *g);
int groupe_chercher(const unsigned char *buf, size_t taille, int numGroupe, Groupe *g);
int groupe_champ(const unsigned char *buf, const Groupe *g, int index, char *valeur, size_t taille);
int groupe_nombre(const unsigned char *buf, size_t taille);

/* Zone de sortie d'un appel (libérée par l'appelant) : vide si le code n'est pas OK */
int rendre(Tampon *t, int code, void **sortie, unsigned int *taille);
int rendre_entree(int code, const unsigned char *entree, unsigned int tailleEntree, void **sortie, unsigned int *taille);
int rendre_version(const char *nom, const char *version, void **sortie, unsigned int *taille);

void lecteur_init(const char *sesamIni);
const char *lecteur_sesamIni(void);
void lecteur_chemin(const char *nom, char *chemin, size_t taille);
int ini_lire(const char *fichier, const char *section, const char *cle, char *valeur, size_t taille);
int lecteur_ressource(const char *nom);
int lecteur_carte(int coupleur, Tampon *groupes, char *code, size_t tailleCode);

char *etat_lire(const char *cle);
void etat_ecrire(const char *cle, const char *valeur);
void etat_lire_octets(const char *cle, Tampon *t);
void etat_ecrire_octets(const char *cle, const unsigned char *octets, size_t taille);

#endif
